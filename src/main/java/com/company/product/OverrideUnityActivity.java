/*
 * Unity player activity base that keeps its live instance in a static field from onCreate until
 * onDestroy, leaving subclasses to handle receiveFromUnity messages.
 */
package com.company.product;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public abstract class OverrideUnityActivity extends UnityPlayerActivity
{
    public static OverrideUnityActivity instance;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        instance = this;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        instance = null;
    }

    protected abstract void receiveFromUnity(String resultCode, String param);
}
