// Stand-in for Unity's player activity (Unity is an engine, not rebuilt here): only the abstract
// OverrideUnityActivity extends it, and nothing starts either.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
