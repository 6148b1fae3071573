// Stand-in for the Unity player (Unity is an engine, not rebuilt here): a plain FrameLayout whose
// private SurfaceView mGlView takes the place of Unity's drawing surface. Messages sent to Unity are
// written to the Android log under the tag "UnitySendMessage"; the Unity side answers by calling
// App.receiveFromUnity(code, param), as Unity does.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class UnityPlayerForActivityOrService {
    public static final String LOG_TAG = "UnitySendMessage";

    private final PlayerFrame frame;

    /**
     * The lifecycle callbacks are never kept or called here, unlike Unity, which calls them on
     * unload and quit.
     */
    public UnityPlayerForActivityOrService(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        frame = new PlayerFrame(context);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LOG_TAG, gameObject + "." + methodName + " " + message);
    }

    public FrameLayout getFrameLayout() {
        return frame;
    }

    /**
     * This only hides the surface, where Unity pauses its engine.
     */
    public void pause() {
        frame.mGlView.setVisibility(SurfaceView.INVISIBLE);
    }

    public void resume() {
        frame.mGlView.setVisibility(SurfaceView.VISIBLE);
    }

    public void destroy() {
        frame.removeAllViews();
    }

    public void windowFocusChanged(boolean hasFocus) {
        frame.mGlView.setFocusable(hasFocus);
    }

    public void newIntent(Intent intent) {
        Log.d(LOG_TAG, "newIntent " + intent);
    }

    private static class PlayerFrame extends FrameLayout {
        private final SurfaceView mGlView;

        PlayerFrame(Context context) {
            super(context);
            mGlView = new SurfaceView(context);
            addView(mGlView);
        }
    }
}
