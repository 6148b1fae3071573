/*
 * Abstract activity that hosts a Unity player for its subclasses. onCreate builds the player and
 * reflectively makes its GL surface transparent and on top. setUnityViewFront then moves the
 * player's frame into a touch-skippable wrapper layered over the content, resumes Unity and sends
 * it startup messages. Lifecycle callbacks reach the player only while App's mCurrentActivity is
 * this instance, and a static pause flag shared by every instance keeps pause and resume from
 * repeating. Messages go to a GameObject chosen through isRenewUnity, and the many empty methods
 * are hooks for subclasses to fill.
 */
package jp.pelleria.activities;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.google.android.gms.tasks.OnFailureListener;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.UnityPlayerForActivityOrService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

import jp.pelleria.App;
import jp.pelleria.listeners.OnCompleteListener;
import jp.pelleria.util.TouchSkippableFrameLayout;

import org.json.JSONObject;

/**
 * Subclasses supply behaviour by overriding the empty hooks below. The defaults of isRenewUnity,
 * isUnityEnable and enableMoveSe choose the message target and feature switches.
 */
public abstract class Crz7UnityPlayerActivity extends AppCompatActivity
        implements IUnityPlayerLifecycleEvents,
        IUnityPlayerSupport {
	
	/**
	 * Set to true only by unityIsReady.
	 */
	protected boolean isUnityReady = false;
	/**
	 * Static, so it is shared by every instance of every subclass. It starts true, so the first
	 * resumeUnity call does reach mUnityPlayer.resume.
	 */
	private static boolean mIsUnityPause = true;
	/**
	 * Static wrapper replaced on each setUnityViewFront call. enableUnityInput toggles touch
	 * skipping on whichever wrapper was created last.
	 */
	protected static TouchSkippableFrameLayout mUnityFrameLayout;
    public UnityPlayerForActivityOrService mUnityPlayer;
    private Button mEnableUnityButton = null;
    /**
     * Set by the first setUnityViewFront call. Together with isCurrentActiveActivity it stops the
     * view from being attached again.
     */
    private boolean isSetUnityView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("Unity", "Crz7UnityPlayerActivity.onCreate");
        // A window feature must be requested before any content is added, so this runs before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Subclasses may rewrite the "unity" extra through updateUnityCommandLineArguments. The
        // result is stored back in the intent before the player is constructed.
        String commandLineArgs = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", commandLineArgs);

        if(mUnityPlayer == null)
        {
	        mUnityPlayer = new UnityPlayerForActivityOrService(this, this);
			try {
				// Unityの描画Viewを透過・最前面にする
				FrameLayout frame = mUnityPlayer.getFrameLayout();
				// Reads the private field "mGlView" of the frame's runtime class. If that field is
				// missing or not a SurfaceView, the exception is caught and only logged, and the
				// surface keeps its default format and z-order.
				Field glviewField = frame.getClass().getDeclaredField("mGlView");
				glviewField.setAccessible(true);
				SurfaceView gl = (SurfaceView)glviewField.get(frame);
				gl.setZOrderOnTop(true);
				gl.getHolder().setFormat(PixelFormat.TRANSPARENT);
			}
			catch(Exception e)
			{
				Log.e("Unity", "Unity init failed.");
			}
        }
    }
    
    /**
     * FrameLayoutを返す
     * @return FrameLayout
     */
    protected View getUnityView() {
        return mUnityPlayer.getFrameLayout();
    }
    
    /**
     * UnityViewをFrontに設定
     **/
    protected void setUnityViewFront(boolean enable) {
    	// Returns early only when the view was already set and this activity is App's current one.
    	// In any other case the Unity frame is detached and attached again here.
    	if (isSetUnityView && isCurrentActiveActivity()) {
    		return;
    	}
    	isSetUnityView = true;
    	
    	// Registers this activity with App and replaces App's handler with a new Handler bound to
    	// the calling thread's looper.
    	App.getInstance().setCurrentUnityActivity(this);
    	App.getInstance().mHandler = new Handler();

        View unityView = mUnityPlayer.getFrameLayout();
        // A View can have only one parent, and addView throws IllegalStateException if it is still
        // attached elsewhere. It is therefore removed from its old parent first.
        if (unityView != null && unityView.getParent() != null) {
        	ViewGroup vg = (ViewGroup)unityView.getParent();
        	vg.removeView(unityView);
        }
    	
    	mUnityFrameLayout = new TouchSkippableFrameLayout(this);
	    mUnityFrameLayout.addView(mUnityPlayer.getFrameLayout());
	    // addContentView stacks a full-size layer above the content set so far.
	    addContentView(mUnityFrameLayout,
	    		new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,
	    		ViewGroup.LayoutParams.MATCH_PARENT));
	    
	    // 表示したらアクティブ状態に。
	    resumeUnity();

        if (unityView != null) {
            unityView.requestFocus();
        }

        // When enable is false, the wrapper skips touches and the enable button, if one was
        // created, is shown.
        enableUnityInput(enable);

        // isRenewUnity returns true in this class, so ChangedViewController is sent only by
        // subclasses that override it to return false.
        if (!isRenewUnity()) {
            // ViewControllerが変わったことを伝える。
            sendMsgToUnity("ChangedViewController", "");
        }

        sendMsgToUnity("OpenDebugLuncher", enable ? "true" : "false");
    }
    
    public void enableUnityInput(boolean enable)
    {
    	// Before setUnityViewFront has run there is no wrapper, and the call has no effect.
    	if (mUnityFrameLayout == null) {
    		return;
    	}

    	mUnityFrameLayout.SetSkipTouch(!enable);
    	
    	if (mEnableUnityButton == null) {
    		return;
    	}
    	
    	// The button is visible only while Unity input is off, so the user has a way to ask Unity
    	// to reopen the debug launcher.
    	mEnableUnityButton.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
    }
    
    public void HiddenEnableUnityInputButton()
    {
    	// Requires createUnityInputEnableButton to have run first, because mEnableUnityButton is
    	// null until then.
    	mEnableUnityButton.setVisibility(View.INVISIBLE);
    }
    
    /**
     * With true, applies the same reflective transparency settings as onCreate; with false, makes
     * the surface opaque and no longer on top.
     */
    public void enableUnityTransparent(boolean enabled)
    {
		try
		{
			FrameLayout frame = mUnityPlayer.getFrameLayout();
			Field glviewField = frame.getClass().getDeclaredField("mGlView");
			glviewField.setAccessible(true);
			
			SurfaceView gl = (SurfaceView)glviewField.get(frame);
			gl.setZOrderOnTop(enabled);
			gl.getHolder().setFormat(enabled ? PixelFormat.TRANSPARENT : PixelFormat.OPAQUE);
		}
		catch(Exception e)
		{
			Log.e("UnityActivity", "Unity change transparent failed.");
		}
    }
    
    /*****************************************************
     * Unity連携関係
    *****************************************************/
    public void sendMsgToUnity(String key, String val)
    {
        // The payload is "key:val". For example, sendMsgToUnity("Log", "hi") sends "Log:hi" to the
        // method receiveFromNative on the GameObject named by getUnityMessageTitle.
        final String gameObjectName = getUnityMessageTitle();
        UnityPlayerForActivityOrService.UnitySendMessage(gameObjectName, "receiveFromNative", key + ":" + val);
    }


    public void sendMsgToUnityWebView(String msg)
    {
        final String gameObjectName = getUnityMessageTitle();
        // Sends msg unchanged, with no key prefix, to the method receiveFromNativeWebView.
        UnityPlayerForActivityOrService.UnitySendMessage(gameObjectName, "receiveFromNativeWebView", msg);
    }
    
    public void unityLog(String message)
    {
    	sendMsgToUnity("Log", message);
    }
    
    /**
     * This and the other empty public methods do nothing in this class and are overridden by
     * subclasses.
     */
    public void addLog(String m)
    {
    	
    }
    
    public void syncNativeSettingToUnity()
    {
    	
    }
    
    public void setIsSilent(Boolean isSilent)
    {

    }

    public void fadeInEnd()
    {
    	
    }

    public void displayWebView(boolean isDisplayWebView)
    {
    	
    }

    protected void createUnityInputEnableButton()
    {
    	// Repeat calls return here, so at most one button layer is added per activity.
    	if (mEnableUnityButton != null) {
    		return;
    	}
    	
    	mEnableUnityButton = new Button(this);
        mEnableUnityButton.setText("EnableUnity");
    	// The click only sends the message to Unity; it does not call enableUnityInput itself.
    	mEnableUnityButton.setOnClickListener((v) -> {
            sendMsgToUnity("OpenDebugLuncher", "true");
    	});
    	
    	RelativeLayout layout = new RelativeLayout(this);
    	RelativeLayout.LayoutParams lo = new RelativeLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT, 
    			ViewGroup.LayoutParams.WRAP_CONTENT);
    	lo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	// Margins are in pixels, so the button sits 120 px above the bottom edge whatever the
    	// screen density.
    	lo.setMargins(0, 0, 0, 120);
    	layout.addView(mEnableUnityButton, lo);
    	
    	// Layers stack in call order. If setUnityViewFront ran earlier, this button layer sits
    	// above the Unity wrapper.
    	addContentView(layout,
	    		new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,
	    		ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    public void pauseCV()
    {
    	
    }
    
    public void resumeCV()
    {
    	
    }
    
    public void playSound(String path)
    {        
    	
    }
    
    public void pauseCVEX()
    {
    	
    }
    
    public void resumeCVEX()
    {
    	
    }
    
    public void resumeBGM()
    {
    	
    }
    
    public void pauseBGM()
    {
    	
    }
    
    public void pauseSE()
    {
    	
    }
    
    public void resumeSE()
    {
    	
    }

    public void onFailed()
    {

    }

    /**
     * Unityが動作可能操作状態になったことを受信
     */
    public void unityIsReady() {
    	// The flag is set before the message, so code reacting to the title page already sees
    	// isUnityReady as true.
    	isUnityReady = true;
        sendMsgToUnity("openPageToUnity", "TitlePageScene");
    }
    
    /**
     * ========================================
     * Unity3Dから受信
     * ========================================
     */
    public void receiveFromUnity(String key, String value)
    {

    }
    
    public void receiveSuccessFromUnity(String value)
    {
    	
    }
   
    /*****************************************************
     * Unityアクティビティ処理
    *****************************************************/
    public void changeNextViewController(){
    	
    }
    
    public void setUnityDisplay(boolean setting) {
    	
    }

    /**
     * Unityへのメッセージ送信先のGameObject名
     */
    protected String getUnityMessageTitle() {
        // With the default isRenewUnity, messages go to "Crz7NativeApiManager". A subclass that
        // returns false sends them to "Crz7System" instead.
        return isRenewUnity() ? "Crz7NativeApiManager" : "Crz7System";
    }

    protected String updateUnityCommandLineArguments(String args) {
        // Identity by default: the extra is passed through unchanged.
        return args;
    }

    @Override
    public void onUnityPlayerQuitted() {
    	
    }

    @Override
    public void onUnityPlayerUnloaded() {
    	
    }

     /*****************************************************
     * ActivityNotifications
    *****************************************************/

    @Override
    protected void onDestroy ()
    {
    	Log.d("Unity", "Crz7UnityPlayerActivity.onDestroy");

        // Only the activity registered as App's current one destroys its player. Any other
        // instance leaves its player untouched.
        if (isCurrentActiveActivity()) {
            mUnityPlayer.destroy();
            mUnityPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	Log.d("Unity", "Crz7UnityPlayerActivity.onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);

        // Focus, pause, resume and new-intent events are forwarded only when this activity is
        // App's current one.
        if (isCurrentActiveActivity()) {
            mUnityPlayer.windowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onPause()
    {
    	Log.d("Unity", "Crz7UnityPlayerActivity.onPause");
        super.onPause();

        if (isCurrentActiveActivity()) {
            pauseUnity();
        }
    }

    @Override
    protected void onResume()
    {
    	Log.d("Unity", "Crz7UnityPlayerActivity.onResume");
        super.onResume();

        if (isCurrentActiveActivity()) {
            resumeUnity();
        }
    }

    public void pauseUnity() {
    	// The static flag makes the pair idempotent. Calling pauseUnity twice invokes
    	// mUnityPlayer.pause only once, and resumeUnity then resumes only once.
    	if (mIsUnityPause) {
    		return;
    	}
    	
    	mIsUnityPause = true;
        mUnityPlayer.pause();
    }
    
    public void resumeUnity() {
    	if (!mIsUnityPause) {
    		return;
    	}
    	
    	mIsUnityPause = false;
    	mUnityPlayer.resume();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (isCurrentActiveActivity()) {
            sendMsgToUnity("OnLowMemory", "");
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only the running-critical level, whose constant value is 15, is forwarded, as the
        // payload "OnTrimMemory:15".
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            if (isCurrentActiveActivity()) {
                sendMsgToUnity("OnTrimMemory", String.valueOf(level));
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent comes first so later getIntent calls return the newest intent.
        setIntent(intent);

        if (isCurrentActiveActivity()) {
            mUnityPlayer.newIntent(intent);
        }
    }

    /*****************************************************
     * Unityのキャッシュ系
    *****************************************************/
    /**
     * @param dir キャッシュを消すディレクトリ
     */
    private void clearCacheFolder(File dir) {
        // The directory passed in is kept; only its contents are deleted, depth first. Any
        // exception stops the loop and is logged.
        if (dir != null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        clearCacheFolder(child);
                    }
                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    child.delete();
                }
            } catch (Exception e) {
                Log.e("ContentValues", "Failed to clean the cache, error", e);
            }
        }
    }

    /**
     * Unityキャッシュをクリアします
     */
    public void clearCache() {
        // Clears the application context's cache directory.
        clearCacheFolder(getApplicationContext().getCacheDir());
    }

    
    /*****************************************************
     * Unityとの通信系
    *****************************************************/
    @Override
    public UnityPlayerForActivityOrService getUnityPlayerConnection() {
        return this.mUnityPlayer;
    }
    
    /*****************************************************
     * Webviewとの通信系
    *****************************************************/
    /**
     * WebViewに開いてほしいURLをセット
     */
    public void loadRequestWebView(String url, boolean isAlwaysOpen)
    {
    	
    }

    public void setCookieString(String url, String value)
    {
    	
    }

    public void sendCookieInfo()
    {
    	
    }

    /**
     * ========================================
     * ネイティブ機能
     * ========================================
     */
    public void getNativeDownloadSize(final Response.Listener<JSONObject> listener, final Response.ErrorListener failureListener) {
    	
    }

    public void nativeDownload(final OnCompleteListener completeListener, final OnFailureListener failureListener)
    {
    	
    }

    public void inMaintenance() {
    	
    }

    /*****************************************************
     * GET通信系
    *****************************************************/
    /**
     * GETリクエスト
     */
    public void asyncGetRequestFromUnity(final String path, HashMap<String, String> params, final Response.Listener<JSONObject> listener, final Response.ErrorListener failureListener) {
    	// Default: it only logs to Unity, and neither listener is called.
    	unityLog("asyncGetRequestFromUnity not override.");
    }

    protected boolean isCurrentActiveActivity()
    {
        // Compares by identity with App's current activity.
        return App.getInstance().mCurrentActivity == this;
    }

    protected boolean isUnityEnable()
    {
        return true;
    }

    protected boolean enableMoveSe() { return false; }

    protected boolean isRenewUnity() {
        // When a subclass overrides this to return false, the message target changes and
        // setUnityViewFront also sends ChangedViewController.
        return true;
    }


}
