/*
 * Runs a game client that shows web pages in a WebView beside a Unity player inherited from
 * BaseActivity, with a native start screen, optional splash movie and four native audio players.
 * onCreate builds the start screen, players and WebView, then hides both layouts so Unity draws
 * first; Unity later calls changeNextViewController to reveal the WebView and load or fade in the
 * home page. The inner WebViewResourceBaseClient takes every navigation and finished load, acting
 * on custom-scheme arguments for billing, resource downloads, Unity messages and sound control.
 * The flags isGameStart, IsDisplayUnity, isWebViewLoadEndFirst and isMaintenance are shared by the
 * Unity callbacks, the load handlers and the back key, and reBootUseUnity clears them.
 */
package jp.pelleria.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.OneSignal;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.pelleria.App;
import jp.pelleria.PreferenceSender;
import jp.pelleria.R;
import jp.pelleria.audio.AudioPlayerBase;
import jp.pelleria.audio.BGMPlayer;
import jp.pelleria.audio.CVEXPlayer;
import jp.pelleria.audio.CVPlayer;
import jp.pelleria.audio.SEPlayer;
import jp.pelleria.billingrepo.Billing;
import jp.pelleria.billingrepo.BillingCompleteListener;
import jp.pelleria.billingrepo.BillingItem;
import jp.pelleria.billingrepo.PostPaymentResult;
import jp.pelleria.debug.FunctionManager;
import jp.pelleria.file.CacheManager;
import jp.pelleria.file.FileManager;
import jp.pelleria.listeners.AudioPlayerBaseListener;
import jp.pelleria.listeners.FileChooseListener;
import jp.pelleria.listeners.OnCompleteListener;
import jp.pelleria.support.CustomURIHandler;
import jp.pelleria.support.DialogManager;
import jp.pelleria.support.DisplayInfo;
import jp.pelleria.support.EventTracker;
import jp.pelleria.support.HttpRequest;
import jp.pelleria.support.LoadingManager;
import jp.pelleria.support.MessageManager;
import jp.pelleria.support.NoButtonDialogFragment;
import jp.pelleria.support.OKDialogFragment;
import jp.pelleria.support.PermissionManager;
import jp.pelleria.support.PreferenceMigrator;
import jp.pelleria.support.RenewButtonLayout;
import jp.pelleria.support.ResourceManager;
import jp.pelleria.support.SendToCrz7ServerManager;
import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.support.UrlManager;
import jp.pelleria.support.YesNoDialogFragment;
import jp.pelleria.support.constant;
import jp.pelleria.web.IWebViewResourceClient;
import jp.pelleria.web.WebViewLoadingStatus;
import jp.pelleria.web.entity.WebViewHelper;
import jp.pelleria.web.entity.WebViewResourceClient;
import jp.pelleria.web.entity.WebViewUIClient;
import jp.pelleria.web.request.Crz7JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the BaseActivity hooks it takes purchase results from Billing through
 * BillingCompleteListener; most of its fields are declared after the inner client class and are
 * set up in initMain, initWebView and onPostCreate.
 */
public class MainActivity extends BaseActivity implements BillingCompleteListener {
    /******************************** ユーザID取得リトライ制御 ********************************/
    private int pushUserIdRetriedCount = 0; // 初期値：0
    // リトライ間隔（秒）
    // 初回：7秒、2回目：3秒、3回目：3秒
    int[] pushUserIdRetryDelaySecondsList = new int[]{7, 3, 3};
    /**
     * Bound to the main looper so delayed work posted from worker threads (push id retries) or
     * from callbacks (network retries, the splash removal) runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the WebView file chooser callback while the picker activity is open; initWebView sets
     * it and onFilePathCallback answers and clears it.
     */
    public ValueCallback<Uri[]> filePathCallback = null;
    /**
     * True once redirectHome has started the home load; changeNextViewController then fades in the
     * page already loaded instead of loading again. A network error or a reboot sets it back to
     * false.
     */
    private boolean isWebViewLoadEndFirst;
    /**
     * False until changeNextViewController has run. It gates BGM resume, network retries,
     * page-move sounds and playback of the SE, CV and CVEX players, and decides whether
     * maintenance reboots or just goes on.
     */
    private boolean isGameStart;
    /**
     * True while a Unity page is shown over the WebView; the back key then goes to Unity, and
     * fadeInEnd leaves the Unity frame visible.
     */
    private boolean IsDisplayUnity;
    /**
     * Set when a sendMsgToUnity URL arrives before start, so the next changeNextViewController
     * loads home instead of fading in the current page.
     */
    private boolean IsRedirectHomeForce;
    /**
     * Set by inMaintenance and consumed by the next resourceCheck URL when Unity is enabled, which
     * then reloads the last page instead of starting an asset download.
     */
    private boolean isMaintenance;

    @Override
    protected void onResume() {
        super.onResume();

        // The WebView is resumed before its timers so page scripts run again before any sound or
        // dialog work below.
        webViewHelper.onResume();
        // Timers were paused in onPause, and this call resumes them.
        webViewHelper.resumeTimers();

        // スタートアップがない かつ 起動・リセット直後ではない かつ BGMがある
        if (bgmPlayer != null && findViewById(R.id.startUpLayout).getVisibility() == View.GONE && isGameStart) {
            // 音は再生状態で登録されているので、pauseは使わない
            bgmPlayer.resume();
        }
        if (videoView != null) {
            videoView.seekTo(1); // 黒画面になるため
        }
        // Runs on every return to the foreground, so the low-storage warning can appear again
        // after the user frees or fills space.
        checkCanDownload();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause releases all four players; only the BGM player is resumed in onResume, and
        // the others start again when a page triggers them.
        webViewHelper.pauseTimers();
        webViewHelper.onPause();
        if (bgmPlayer != null) bgmPlayer.release();
        if (sePlayer != null) sePlayer.release();
        if (cvPlayer != null) cvPlayer.release();
        if (cvexPlayer != null) cvexPlayer.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags are reset here as well as in reBootUseUnity so that a new activity always
        // starts in the before-start state.
        isWebViewLoadEndFirst = false;
        isGameStart = false;
        IsDisplayUnity = false;
        setContentView(R.layout.layout_base);
        // Preference migration runs before initMain reads the default SharedPreferences, so every
        // manager built there sees migrated keys.
        PreferenceMigrator.migrate("activities.MainActivity", this);
        // Order matters: the start button must exist before initStartUpMovie, which shows it and
        // starts its animation, and initMain must build sp, the players and the WebView before
        // onPostCreate uses them.
        initStartUpButton();
        initStartUpMovie();
        initMain();
        setTapLayout();

        // Both layouts start hidden with the Unity view in front; in renew mode only the black
        // splash overlay covers Unity until unityIsReady.
        findViewById(R.id.startUpLayout).setVisibility(View.GONE);
        findViewById(R.id.mainLayout).setVisibility(View.GONE);
        setUnityViewFront(true);
        if (isRenewUnity()) {
            showSplashForUnity();
        }
    }

    @Override
    public void unityIsReady() {
        // In renew mode, once Unity is ready the WebView is hidden and the splash layout is
        // removed 500 ms later, leaving Unity's own screen visible.
        super.unityIsReady();
        if (isRenewUnity()) {
            displayWebView(false);
            handler.postDelayed(() -> {
                findViewById(R.id.startUpLayout).setVisibility(View.GONE);
            }, 500);
        }
    }

    private void showSplashForUnity() {
        // Outside renew mode this does nothing and the normal start screen stays.
        if (!isRenewUnity()) return;
        /*
           割込み表示。
           スタートボタン・キャッシュクリアボタン・動画を隠し、startUpLayoutを最前面に表示
         */
        if (startImageButton != null) {
            startImageButton.setVisibility(View.GONE);
        }
        if (clearCacheButton != null) {
            clearCacheButton.setVisibility(View.GONE);
        }
        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
        // The main layout is made visible under the splash; bringToFront below keeps the splash on
        // top until unityIsReady hides it.
        displayWebView(true);
        addSplashFilterOnStartUpLayout(); // スプラッシュの下地になるView追加
        RelativeLayout startUpLayout = findViewById(R.id.startUpLayout);
        startUpLayout.bringToFront();
        startUpLayout.setVisibility(View.VISIBLE);
    }

    private void addSplashFilterOnStartUpLayout() {
        // Adds a full-size black View as the last child of the start layout, so it covers the
        // start image, button and video drawn before it.
        if (!isRenewUnity()) return;
        RelativeLayout startUpLayout = findViewById(R.id.startUpLayout);
        View view = new View(this);
        view.setBackgroundColor(Color.BLACK);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        startUpLayout.addView(view);
    }

    private void initStartUpButton() {
        // スタートボタン
        startImageButton = findViewById(R.id.startButton);
        // With a splash movie, the click stops the pulsing button and plays the movie, and the
        // movie's completion listener then calls hideStartUp; without a movie the start screen
        // closes at once.
        startImageButton.setOnClickListener(v -> {
            if (clearCacheButton != null) {
                clearCacheButton.setVisibility(View.GONE);
            }

            if (videoView != null) {
                startImageButton.clearAnimation();
                startImageButton.setVisibility(View.GONE);
                videoView.start();
            } else {
                this.hideStartUp();
            }
        });
        // キャッシュクリアボタン（画像リソースがある場合のみ）
        String packageStr = getApplicationContext().getPackageName();
        Resources resources = getResources();
        // getIdentifier returns 0 when no drawable named clear_cache_button is packaged, so the
        // clear-cache button is only wired up when that image exists.
        int clearCacheButtonID = resources.getIdentifier("clear_cache_button", "drawable", packageStr);
        if (clearCacheButtonID > 0) {
            clearCacheButton = findViewById(R.id.clearCacheButton);
            clearCacheButton.setImageResource(clearCacheButtonID);
            clearCacheButton.setOnClickListener(v -> {
                YesNoDialogFragment confirmDialog = new YesNoDialogFragment();
                // The Yes handler deletes unused cached files, clears the WebView's HTTP cache
                // through a new WebViewHelper, and then shows the success dialog; No does nothing.
                confirmDialog.setOnClickListeners((dialog, which) -> {
                    CacheManager cacheManager = new CacheManager(this);
                    cacheManager.deleteUnusedFilesAll();
                    WebViewHelper webViewHelper = new WebViewHelper(this, sp);
                    webViewHelper.getWebView().clearCache(true);
                    DialogManager.setDialogFragmentKeys(this, new OKDialogFragment(), "", "dialog.message.cache.success", "complete", null);
                }, null);
                // The confirm dialog's button labels come from message keys and are put into the
                // fragment's bundle before it is shown.
                DialogManager.setDialogFragmentBase(this, confirmDialog, "dialog.message.cache", "cache", (fragment, bundle) -> {
                    String ok = messageManager.get("dialog.select.ok");
                    String cancel = messageManager.get("dialog.select.cancel");
                    bundle.putString("YesText", ok);
                    bundle.putString("NoText", cancel);
                });
            });
        }
    }

    void initStartUpAnimation() {
        // Alpha goes from 1.0 to 0.3 in 1000 ms and back in reverse without end, so the start
        // button pulses with a 2-second cycle.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        startImageButton.startAnimation(animation);
    }

    void setSplashVisibility(int visibility) {
        startImageButton.setVisibility(visibility);
        findViewById(R.id.startImageView).setVisibility(visibility);
    }

    @Override
    public void fadeInEnd() {
        // Runs after a fade-in has ended; once the game has started and no Unity page is shown,
        // Unity input is turned off, the debug launcher is closed and the Unity frame is hidden,
        // so the WebView takes the screen.
        if (isGameStart && !IsDisplayUnity) {
            enableUnityInput(false);
            sendMsgToUnity("OpenDebugLuncher", "false");
            // Unityの描画領域を非表示にする
            View frameLayout = mUnityPlayer.getFrameLayout();
            if(frameLayout != null){
                frameLayout.setVisibility(View.GONE);
                Log.d("UnityDebug", "UnityPlayer FrameLayout set to GONE");
            }
        }
    }

    @Override
    public void setUnityDisplay(boolean flag) {
        IsDisplayUnity = flag;
    }

    @Override
    public void displayWebView(boolean flag) {
        if (flag) {
            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mainLayout).setVisibility(View.GONE);
        }
    }


    @Override
    public void inMaintenance() {
        // The flag is kept for the next resourceCheck URL. After start, maintenance reboots to the
        // splash; before start, Unity is sent Blank and the WebView is shown anyway.
        isMaintenance = true;

        if (isGameStart) {
            // 起動後はReset処理する
            onFailed();
        } else {
            sendMsgToUnity("Blank", "");
            changeNextViewController();
        }
    }

    void initStartUpMovie() {
        // スプラッシュ(動画)。Project -> app / res -> raw / layout_startup.mp4 が必要

        Resources resources = getResources();
        // Looks up res/raw/layout_startup by name; when it is missing the id is 0 and the static
        // splash with a pulsing button is used instead.
        int layoutStartUpMovieID = resources.getIdentifier("layout_startup", "raw", getPackageName());

        if (layoutStartUpMovieID <= 0) {
            setSplashVisibility(View.VISIBLE);
            initStartUpAnimation();
            return;
        }
        // The android.resource URI with the numeric resource id lets VideoView play the raw
        // resource directly.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + layoutStartUpMovieID);
        videoView = findViewById(R.id.videoView);
        videoView.setVideoURI(uri);
        // Seeking to 1 ms draws the first frame, so the view is not black before playback.
        videoView.seekTo(1);

        // When the movie ends the start screen closes and the movie is rewound to its first frame
        // for the next time it is shown.
        videoView.setOnCompletionListener(mp -> {
            hideStartUp();
            videoView.seekTo(1);
        });

        videoView.setOnPreparedListener(mp -> {
            // A positive audio session id is taken to mean the player can be used: the button is
            // shown and the movie volume follows the SE player. Otherwise the static splash is
            // shown and videoView is set to null, so the start button closes the start screen
            // directly and the zoom and seek code skip the movie.
            if (mp.getAudioSessionId() > 0) {
                startImageButton.setVisibility(View.VISIBLE);
                // The players are made on a worker thread and may not be there yet: then muted.
                if (sePlayer != null && sePlayer.canPlay()) {
                    mp.setVolume(1.0f, 1.0f);
                } else {
                    mp.setVolume(0.0f, 0.0f);
                }
            } else {
                setSplashVisibility(View.VISIBLE);
                videoView = null; // 動画を使わず、スタートボタンから直接スタートアップを閉じる
            }
            this.initStartUpAnimation();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The zoom is computed again on every focus change, because the view's size is only final
        // after layout.
        fixVideoViewZoom();
    }

    // 画面の縦横比に合わせて動画(2436x1124)を拡大する
    void fixVideoViewZoom() {
        if (videoView == null) return;
        DisplayInfo displayInfo = new DisplayInfo(this);

        // The movie is taken as 2436x1124; scale is (viewWidth*2436)/(viewHeight*1124), and the
        // same scale is used on both axes. For a 2400x1080 view that is 5,846,400/1,213,920, about
        // 4.82.
        int movieWidth = 2436;
        int movieHeight = 1124;
        float scale = (float) displayInfo.getViewWidth() * movieWidth / ((float) displayInfo.getViewHeight() * movieHeight);

        videoView.setScaleX(scale);
        videoView.setScaleY(scale);
    }

    private void setSystemLayoutFullscreen(boolean flag) {
        // With flag false none of the views get new system UI flags and only a new layout is
        // requested; hideStartUp is the caller shown here and passes false.
        if (flag) { // 設定
            setSystemLayoutFullscreen(findViewById(R.id.startUpLayout), flag);
            setSystemLayoutFullscreen(startImageButton, flag);
            setSystemLayoutFullscreen(findViewById(R.id.startImageView), flag);
            setSystemLayoutFullscreen(baseLayout, flag);
        }
        baseLayout.requestLayout();
    }

    private void setSystemLayoutFullscreen(View view, boolean flag) {
        // Only in renew mode: the layout goes behind the navigation bar, the bar is hidden, and
        // the status bar is hidden too when flag is true.
        if (!isRenewUnity()) return;
        view.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        (flag ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0)
        );
    }

    private void setStartUpVisibility(int visibility) {
        // The clear-cache button and video exist only when their resources were found, hence the
        // null checks; the start button always exists.
        findViewById(R.id.startUpLayout).setVisibility(visibility);
        startImageButton.setVisibility(visibility);
        if (clearCacheButton != null) {
            clearCacheButton.setVisibility(visibility);
        }
        if (videoView != null) {
            videoView.setVisibility(visibility);
        }
    }

    private void showStartUp() {
        setStartUpVisibility(View.VISIBLE);
        if (bgmPlayer != null) {
            bgmPlayer.stop(false);
        }
    }

    private void hideStartUp() {
        setStartUpVisibility(View.GONE);

        if (cvPlayer != null) {
            // A random voice line plays as the start screen closes, then the BGM resumes.
            cvPlayer.playVoiceRandom();
        }

        // BGM再生
        if (bgmPlayer != null) {
            bgmPlayer.resume();
        }

        setSystemLayoutFullscreen(false);
    }

    private void initMain() {
        // sp must be created first because every manager, player and client built below reads it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        cacheManager = new CacheManager(this);
        messageManager = new MessageManager(this);
        permissionManager = new PermissionManager(this, sp);
        sendToCrz7ServerManager = new SendToCrz7ServerManager(this);
        context = getApplicationContext();
        // The audio players are built on a worker thread and may still be null for a while, which
        // is why callers test each player for null.
        initAudioPlayers();
        initWebView();
        checkUpdateDeviceToken();

        // These three dialog fragments are shared instances reused by the load handlers; a
        // listener set on one stays in place until it is replaced.
        okFragment = new OKDialogFragment();
        yesNoFragment = new YesNoDialogFragment();
        noButtonDialogFragment = new NoButtonDialogFragment();
    }

    private void checkUpdateDeviceToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed token fetch is ignored, and nothing is sent for that launch.
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult();
                    sendToCrz7ServerManager.saveAndSendDeviceToken(token);
                });
    }

    @Override
    public void changeNextViewController() {
        super.changeNextViewController();

        // Push id registration runs again on every transition, but all calls share the one retry
        // counter.
        initLibraries();

        // スムーズなビュー切り替え
        if (isWebViewLoadEndFirst && !IsRedirectHomeForce) {
            sendMsgToUnity("FadeInCurrent", "");
            sendMsgToUnity("SendNativeCookieInfo", sp.getString("cookieString", null));
        } else {
            redirectHome();
            IsRedirectHomeForce = false;
        }

        displayWebView(true);

        // A BGM URL that matched before start was kept in initSoundPlayUrl by playSoundByUrlHash;
        // it plays here once and is cleared.
        if (initSoundPlayUrl != null) {
            bgmPlayer.playMatched(initSoundPlayUrl);
            bgmPlayer.resume();
            initSoundPlayUrl = null;
        }

        // From this point on the network retries, move sounds and SE, CV and CVEX playback are
        // active.
        isGameStart = true;

        findViewById(R.id.startUpLayout).setVisibility(View.GONE);
    }

    @Override
    public void sendCookieInfo() {
        // The value is the cookie string last saved by updateLoginData, or null if no login page
        // has set it yet.
        sendMsgToUnity("SendNativeCookieInfo", sp.getString("cookieString", null));
    }

    @Override
    public void onFailed() {
        reBootUseUnity();
    }

    public void reBootUseUnity() {
        // Unityを再起動し、スプラッシュ表示に戻す
        enableUnityInput(true);
        sendMsgToUnity("Reboot", "");
        mUnityPlayer.getFrameLayout().setVisibility(View.VISIBLE);
        if (bgmPlayer != null) {
            bgmPlayer.stop(true);
        }
        loadBlankPage();
        displayWebView(false);
        showSplashForUnity();
        // Clearing these flags puts the activity back into its before-start state, so the next
        // changeNextViewController loads the home page again.
        isGameStart = false;
        IsDisplayUnity = false;
        isWebViewLoadEndFirst = false;
    }

    @Override
    public void loadRequestWebView(String targetUrl, boolean isAbsoluteUrl) {
        // A relative path is appended to the base URL from UrlManager; an absolute URL is loaded
        // as given.
        if (isAbsoluteUrl) {
            loadRequest(targetUrl);
        } else {
            loadRequest(UrlManager.getBaseUrlString() + targetUrl);
        }
        IsDisplayUnity = false;
        // In renew mode the history is cleared in onLoadFinished after the new page has loaded, so
        // it becomes the only entry; otherwise it is cleared here at once.
        hasClearHistory = true;
        if (!isRenewUnity()) {
            webViewHelper.clearHistory();
        }
    }

    @Override
    public void playSound(String hashKey) {
        if (baseClient == null) return;
        baseClient.playSoundByUrlHash(hashKey);
    }

    @Override
    public void pauseBGM() {
        if (bgmPlayer == null) return;
        bgmPlayer.pause();
    }

    @Override
    public void pauseSE() {
        if (sePlayer == null) return;
        sePlayer.pause();
    }

    @Override
    public void pauseCV() {
        if (cvPlayer == null) return;
        cvPlayer.pause();
    }

    @Override
    public void pauseCVEX() {
        if (cvexPlayer == null) return;
        cvexPlayer.pause();
    }

    @Override
    public void setIsSilent(Boolean isSilent) {
        if (sePlayer == null) return;
        sePlayer.setSilentMove(isSilent);
    }

    @Override
    public void resumeBGM() {
        if (bgmPlayer == null) return;
        bgmPlayer.resume();
    }

    @Override
    public void syncNativeSettingToUnity() {
        // Sends two flags joined by a comma: 1 or 0 for whether BGM can play and for the playCV
        // preference (default true), for example "1,0".
        sendMsgToUnity("SyncNativeSetting", String.format("%s,%s", bgmPlayer.canPlay() ? "1" : "0", sp.getBoolean("playCV", true) ? "1" : "0"));
    }

    @Override
    public void setCookieString(String key, String value) {
        webViewHelper.setCookieString(key, value);
    }

    @Override
    public void getNativeDownloadSize(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Before initWebView has run there is no client; this returns early after logging.
        if (baseClient == null) {
            Log.d("WebViewClient", "getNativeDownloadSize: not found baseClient error.");
            if (errorListener != null) errorListener.notify();
            return;
        }
        // The map response is passed to the caller's listeners unchanged; no queue is stored here.
        baseClient.requestResourceMapApi(listener, errorListener);
    }

    @Override
    public void nativeDownload(OnCompleteListener onCompleteListener, OnFailureListener onFailureListener) {
        if (baseClient == null) {
            Log.d("WebViewClient", "nativeDownload: not found baseClient error.");
            if (onFailureListener != null) onFailureListener.notify();
            return;
        }
        // Fetches the resource map and saves the queue; the listeners get completion or failure,
        // including a JSON parse error.
        baseClient.startResourceDownload(onCompleteListener, onFailureListener);
    }

    @Override
    public void clearCache() {
        super.clearCache();
        // Same clean-up as the clear-cache button: unused cached files go, and the WebView HTTP
        // cache is cleared through a new helper instance.
        CacheManager cacheManager = new CacheManager(this);
        cacheManager.deleteUnusedFilesAll();
        WebViewHelper webViewHelper = new WebViewHelper(this, sp);
        webViewHelper.getWebView().clearCache(true);
    }

    @Override
    public void asyncGetRequestFromUnity(String url, HashMap<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Each request uses a new HttpRequest on the application context; results go straight to
        // Unity's listeners.
        HttpRequest httpRequest = new HttpRequest(context);
        httpRequest.asyncGetRequest(url, params, listener, errorListener);
    }

    /**
     * NativeがUnityWebViewから受け取る
     * BaseActivityで継承
     *
     * @param message  macro
     * @param argument 引数
     */
    @Override
    public void receiveFromUnity(String message, String argument) {
        // BaseActivity handles the message first; only these two messages get extra handling here.
        super.receiveFromUnity(message, argument);
        if (message.equals("CreateUnityInputEnableButton")) {
            createUnityInputEnableButton();
        } else if (message.equals("Failed")) {
            onFailed();
        }
    }

    @Override
    public void receiveSuccessFromUnity(String url) {
        // If a page was requested and the WebView is not showing it (a null current URL counts as
        // different), that page is loaded now; otherwise Unity is told to fade in the current
        // page.
        if (lastRequestedUrl != null && (webViewHelper.getCurrentUrlStr() == null || !webViewHelper.getCurrentUrlStr().equals(lastRequestedUrl))) {
            loadRequest(lastRequestedUrl);
        } else {
            sendMsgToUnity("FadeInCurrent", "");
        }
    }

    void initAudioPlayers() {
        // The four players are built one after another on the Init pool; the status listener is
        // set only after all exist.
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init, () -> {
            bgmPlayer = new BGMPlayer(context, sp);
            bgmPlayer.clear();
            sePlayer = new SEPlayer(context, sp);
            cvPlayer = new CVPlayer(context, sp);
            cvexPlayer = new CVEXPlayer(context, sp);
            setAudioStatusListener();
        }, null);
    }

    void setAudioStatusListener() {
        // A static listener with an empty body is registered on AudioPlayerBase, so status reports
        // from every player are received and dropped.
        AudioPlayerBaseListener audioPlayerBaseStatus = (hash, status, message) -> {
        };
        AudioPlayerBase.setStatusListener(audioPlayerBaseStatus);
    }

    /**
     * Gets every navigation and load event of the WebView through WebViewResourceClient.
     * urlLoading decides which URLs it handles itself and which the WebView loads, and
     * onLoadFinished acts on custom-scheme arguments in the finished URL. It also owns the network
     * retry counters and the resource map download flow.
     */
    protected class WebViewResourceBaseClient implements IWebViewResourceClient {
        /**
         * After five scheduled retries a sixth error shows the network dialog.
         */
        private static final int MAX_RETRY_COUNT = 5;
        int retriedReloadCount = 0;
        /**
         * True while a retry is pending, so the finish event of the failed page does not reset the
         * counter or hide the loading view; onLoadFinished clears it.
         */
        boolean isErrorProcessed;
        /**
         * The URL of the last page that finished without error, sent as the referrer when the
         * current URL is requested again.
         */
        private String referrerForRetry = null;
        /**
         * The last finished URL; a different new URL resets the CV players' just-played keys.
         */
        private String latestAccessUrl = null;
        private SharedPreferences sp;
        /**
         * The app token is cached at construction and replaced only by updateLoginData, so isLogin
         * and the login URL use this copy instead of reading sp each time.
         */
        private String mAppToken;

        protected WebViewResourceBaseClient(SharedPreferences argSp) {
            sp = argSp;
            mAppToken = sp.getString("appToken", null);
        }

        private boolean isLogin() {
            // Logged in means a non-empty cached token and a stored userId; an empty userId string
            // still counts.
            String userId = sp.getString("userId", null);
            return !TextUtils.isEmpty(mAppToken) && userId != null;
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
            retryForNetworkError();
        }

        @Override
        public void onReceivedHttpError(String failingUrl, int statusCode, Map<String, String> responseHeaders) {
            retryForNetworkError();
        }

        private void retryForNetworkError() {
            // The status goes back to Idle and the first-load flag is cleared, so a later
            // changeNextViewController loads home again.
            webViewHelper.updateStatus(WebViewLoadingStatus.Idle);

            isWebViewLoadEndFirst = false;
            // With the reload button or before start no automatic retry is made: the loading view
            // is hidden and the user reloads.
            if (renewButtonLayout.useReloadButton() || !isGameStart) { // リロードボタン使用時・起動前
                hideLoadingView();
                return;
            }

            // Each error while under the limit schedules one more request 2 seconds later; for
            // example the fifth error sets the count to 5, and the sixth one goes on to the
            // dialog.
            if (retriedReloadCount < MAX_RETRY_COUNT) {
                isErrorProcessed = true;
                retriedReloadCount++;
                showLoadingView();
                handler.postDelayed(() -> {
                        if (renewButtonLayout.useReloadButton()) {
                            webViewHelper.reload();
                        } else {
                            // 直前のリファラ付きで現在のURLを再リクエスト
                            webViewHelper.requestWithReferrer(webViewHelper.getCurrentUrlStr(), referrerForRetry);
                        }
                    },
                    2000
                );
                return;
            }

            // リロードリトライオーバー
            hideLoadingView();
            OKDialogFragment okDialogFragment = new OKDialogFragment();
            okDialogFragment.disableDismissForPause();
            // The dialog stays through pauses, and OK leads through resetActivity to a Unity
            // reboot or a new activity.
            okDialogFragment.setOnClickListener((dialog, which) -> {
                resetActivity();
            });
            DialogManager.setDialogFragmentBase(MainActivity.this, okDialogFragment, "dialog.message.network", "backToTitle", null);
        }

        @Override
        public boolean urlLoading(String url) {
            webViewHelper.updateStatus(WebViewLoadingStatus.Loading);
            showLoadingView();
            sendCookieInfo();

            lastRequestedUrl = url.contains("#") ? url.substring(0, url.indexOf("#")) : url;
            // A navigation made by the back key is blocked here, so goBack in onBackButtonDown
            // decides what is shown.
            if (webViewHelper.getStatus() == WebViewLoadingStatus.BackButtonPressed) {
                return true;
            }

            // サウンド設定をページに保存
            if (UrlManager.isSettingPage(url)
                    || UrlManager.isFirstViewPage(url)) {
                // Sends the three canPlay values as "true, false, true" style text to the page's
                // saveSoundConfig function; skipped while any player is still being built.
                if (bgmPlayer != null && sePlayer != null && cvPlayer != null) {
                    String preferenceStrings = String.format("%s, %s, %s", bgmPlayer.canPlay(), sePlayer.canPlay(), cvPlayer.canPlay());
                    webViewHelper.evaluateJSFunc("exports.common.app.saveSoundConfig", preferenceStrings, null);
                }
            }

            Log.d("WebViewClient", "shouldOverrideUrlLoading: " + url);
            Log.d("RequestPage", url);

            String userId = sp.getString("userId", null);

            // mailto -> メールクライアントを起動
            if (url.startsWith("mailto:")) {
                // mailto links open the mail app with ACTION_SENDTO, and the activity then
                // finishes.
                hideLoadingView();
                Intent sendMailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(sendMailIntent);
                finish();
                return true;
            }

            EventTracker.sendMatchedEvent(MainActivity.this, url, userId);

            // カスタムURIの処理
            CustomURIHandler.Handler customUrl = CustomURIHandler.handler(url);
            // URLs that CustomURIHandler accepts are run with the app context and never loaded.
            if (customUrl.canHandle()) {
                hideLoadingView();
                customUrl.run(context);
                return true;
            }

            String chargeNo = Str.getQuery(url, "charge_no");
            // A charge_no query starts a purchase with the bonusId query; a bonusId that will not
            // parse shows an error dialog. The URL is consumed even when billing is not yet
            // connected.
            if (chargeNo != null) {
                hideLoadingView();
                webViewHelper.updateStatus(WebViewLoadingStatus.Idle);
                if (mBilling != null) {
                    try {
                        int bonusId = Str.getQueryInt(url, "bonusId");
                        mBilling.launchBillingFlowByChargeNo(MainActivity.this, chargeNo, bonusId);
                    } catch (ParseException e) {
                        showErrorOKDialog("payment.error.invalid", "invalidBonusId");
                    }
                }
                return true;
            }

            String pushCheck = Str.getCustomSchemeArgument("pushCheck", url);
            // The notification permission request goes on into the checks below rather than ending
            // handling here.
            if (pushCheck != null && pushCheck.equals("PUSH_CHECK_ON")) {
                permissionManager.requestPostNotifications();
            }

            PreferenceSender preferenceSender = PreferenceSender.getSender(url);
            // URLs that match a PreferenceSender are replaced by a send page on the same scheme
            // and domain, carrying that sender's action and parameters built from sp.
            if (preferenceSender != null) {
                loadRequest(
                        UrlManager.sendPageString(
                                WebViewHelper.getScheme(url),
                                WebViewHelper.getDomain(url),
                                preferenceSender.getActionName(),
                                preferenceSender.getParams(sp)
                        )
                );
                return true;
            }

            // アンカーを除いたURL
            String baseUrl = url.contains("#") ? url.substring(0, url.indexOf("#")) : url;

            // resourceCheck -> アセットのチェック
            //                                               ->  unity -> DownloadAsset
            //                                               ->  web   -> requestQueueDownload
            String resourceCheck = Str.getCustomSchemeArgument("resourceCheck", url);
            if (resourceCheck != null) {
                // With Unity enabled, focus is taken off any input, then either the last page is
                // reloaded once after maintenance or Unity is asked to download assets.
                if (App.getInstance().isUnityEnable()) {
                    webViewHelper.evaluateJavascript("document.activeElement.blur();", null);
                    if (isMaintenance) {
                        loadRequest(lastRequestedUrl);
                        isMaintenance = false;
                        return true;
                    }

                    sendMsgToUnityWebView("DownloadAsset");
                    return true;
                }

                // A version string equal to the last checked one loads the URL without its
                // fragment; a new one is saved first, so the prompt below appears only once for
                // each version.
                if (resourceCheck.equals(ResourceManager.getCheckedVersion(sp))) { // 同一バージョン チェック
                    loadRequest(baseUrl);
                    return true;
                } else {
                    ResourceManager.saveCheckedVersion(sp, resourceCheck);
                }

                // Yes starts the queue download and No reloads the last requested page. No return
                // follows, so the URL then goes through the checks below.
                DialogManager.setDialogFragmentBase(MainActivity.this, yesNoFragment, "res.download.check", "CheckYesNoDialog", (fragment, bundle) -> {
                    ((YesNoDialogFragment) fragment).setOnClickListeners((dialog, which) -> {
                        // YES
                        requestQueueDownload();
                    }, (dialog, which) -> {
                        // NO
                        loadRequest(lastRequestedUrl);
                    });
                    bundle.putString("NoText", messageManager.get("res.select.no"));
                });

            }

            if (url.startsWith(UrlManager.topPageString())) {
                // Logged-in users who reach the top page are sent to the login URL built with the
                // cached token.
                if (isLogin()) {
                    loadRequest(UrlManager.loginPageString(mAppToken));
                    return true;
                }
            } else if (url.equals(UrlManager.settingsPageString(webViewHelper.getScheme(), webViewHelper.getDomain()))) {
                // The settings page URL itself is never loaded; a settings URL with the current
                // ON/OFF values is built and loaded instead.
                if (sePlayer != null && enableMoveSe()) {
                    playMovingSe();
                }
                redirectSettings();
                return true;
            } else if (url.startsWith("market://")) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(marketIntent);
                finish();
                return true;
            }

            webViewHelper.evaluateJavascript("", null);
            webViewHelper.evaluateJavascript("", value -> {
            });

            // Ordinary navigations after start play the page-move sound and mark SE silent so the
            // page's own sounds stay quiet; onLoadFinishedInternal clears the silent mark.
            if (!webViewHelper.getStatus().isBackButtonPressed()
                    && sePlayer != null && isGameStart && enableMoveSe()) {

                playMovingSe();
                sePlayer.setSilentMove(true);
            }

            return false;
        }

        public void playMovingSe() {
            if (sePlayer == null) {
                return;
            }
            // In renew mode Unity plays a fixed SE key, at most once per the SE player's interval;
            // otherwise the native SE player plays the move sound.
            if (isRenewUnity()) {
                if (sePlayer.canPlayMoveSoundInterval()) {
                    sendMsgToUnity("PlaySound", "TrySEcheck{others_00001}");
                }
                return;
            }

            sePlayer.playMoveSE();
        }

        @Override
        public WebResourceResponse interceptRequest(String url) {
            // Every resource request is first offered to CacheManager, which supplies any response
            // from the local cache.
            return cacheManager.getResponse(url);
        }

        void redirectSettings() {
            String stringBGM = (sp.getBoolean("playBGM", true)) ? "ON" : "OFF";
            String stringSE = (sp.getBoolean("playSE", true)) ? "ON" : "OFF";
            String stringCV = (sp.getBoolean("playCV", true)) ? "ON" : "OFF";
            String stringHWA = (webViewHelper.isHardwareAccelerated()) ? "ON" : "OFF";
            // CV is sent as null when no voice resources exist, so the settings page gets no CV
            // value. For example playBGM true, playSE false and no voices give "ON", "OFF" and
            // null.
            stringCV = !canPlayCV() ? null : stringCV;
            String url = UrlManager.settingsPageString(webViewHelper.getScheme(), webViewHelper.getDomain(), stringBGM, stringSE, stringCV, stringHWA);
            loadRequest(url);
        }

        boolean canPlayCV() {
            // Voices count as present when a sounds resource was ever downloaded or the CV player
            // finds a file.
            if (!ResourceManager.getLastDownloadedResource(sp, ResourceManager.Type.sounds).isEmpty()) {
                return true;
            } else {
                return cvPlayer != null && cvPlayer.hasFile();
            }
        }

        Crz7JsonRequest requestResourceMap(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // The map request sends the saved version map, the app version and the userId, which
            // is "0" before login.
            String url = UrlManager.downloadPageString(webViewHelper.getScheme(), webViewHelper.getDomain(), "resourceMap", new HashMap<UrlManager.QueryParamKey, String>() {{
                put(UrlManager.QueryParamKey.Ver, ResourceManager.getVersionMap(sp));
                put(UrlManager.QueryParamKey.AppVer, UrlManager.getAppVersion());
                put(UrlManager.QueryParamKey.UserId, sp.getString("userId", "0"));
            }});
            return new Crz7JsonRequest(url, null, listener, errorListener);
        }

        void requestQueueDownload() {
            // Passed to the error dialogs so that showing one also hides the no-button progress
            // dialog.
            DialogManager.OnShowFragmentListener hideOKDialog = (fragment, bundle) -> {
                DialogManager.hideFragment(MainActivity.this, noButtonDialogFragment);
            };
            // The progress dialog appears before the request is queued and stays until an error
            // dialog or the completion dialog hides it.
            DialogManager.setDialogFragmentKeys(MainActivity.this, noButtonDialogFragment, "", "res.download.inprogress", "downloading", null);

            Crz7JsonRequest request = requestResourceMap(
                    response -> {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject settings = data.getJSONObject("settings");
                            setResourceSettings(settings);

                            JSONObject downloads = data.getJSONObject("downloads");
                            // If no type has items the "latest" dialog is shown; otherwise
                            // downloading starts at once.
                            boolean isRequestAvailable = setResourceDownloadQueue(downloads);
                            if (isRequestAvailable) {
                                startDownload();
                            } else {
                                showErrorOKDialog(messageManager.get("res.download.latest"), "canDownload", hideOKDialog);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showErrorOKDialog(messageManager.get("res.error.data.invalid"), "JsonParseError", hideOKDialog);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showErrorOKDialog(messageManager.get("res.error.data.expand"), "DataParseError", hideOKDialog);
                        }
                    },
                    error -> {
                        error.printStackTrace();
                        showErrorOKDialog(messageManager.get("res.download.failed"), "JsonDownloadError", hideOKDialog);
                    });
            // requestQueue is created in onPostCreate, so this must not run before that.
            requestQueue.add(request);
        }

        void requestResourceMapApi(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            Crz7JsonRequest request = requestResourceMap(listener, errorListener);
            requestQueue.add(request);
        }

        /*
         * APIのresourceMap と関連するクライアント側の処理
         * ダウンロード対象がある場合は、download queueを開始する
         * */
        void startResourceDownload(OnCompleteListener onCompleteListener, OnFailureListener onFailureListener) {
            Crz7JsonRequest request = requestResourceMap(
                    response -> {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject settings = data.getJSONObject("settings");
                            setResourceSettings(settings);

                            JSONObject downloads = data.getJSONObject("downloads");
                            boolean isRequestAvailable = setResourceDownloadQueue(downloads);
                            // The resourceCount value is saved as the checked version, so a later
                            // resourceCheck with the same value loads its page directly.
                            ResourceManager.saveCheckedVersion(sp, data.getString("resourceCount"));

                            if (!isRequestAvailable) {
                                // An empty queue counts as success at once, without starting
                                // ResourceManager.
                                onCompleteListener.onComplete();
                            } else {
                                ResourceManager.startDownload(MainActivity.this, sp, onCompleteListener, onFailureListener);
                            }
                        } catch (Exception e) {
                            onFailureListener.onFailure(e);
                        }
                    },
                    error -> {
                        // JSONのデータを取得できなかった
                        onFailureListener.onFailure(error);
                    });
            requestQueue.add(request);
        }

        private void setResourceSettings(JSONObject settings) throws JSONException {

            SharedPreferences.Editor editor = sp.edit();

            // Each setting is stored as a string under its key plus "ResourceSetting"; key
            // "sounds" with value 2 is stored as "soundsResourceSetting" = "2".
            Iterator<String> iter = settings.keys();
            while (iter.hasNext()) {
                String settingKey = iter.next();
                String value = settings.getString(settingKey);

                editor.putString(settingKey + "ResourceSetting", value);
            }
            editor.apply();
        }

        private boolean setResourceDownloadQueue(JSONObject downloads) throws JSONException {

            // The flag is true while the queue is written. If parsing throws part way, it stays
            // true, and onLoadFinishedInternal then calls requestQueueDownload again on a later
            // page.
            ResourceManager.saveQueueDownloading(sp, true);

            boolean isRequestAvailable = false;
            Iterator<String> iter = downloads.keys();
            while (iter.hasNext()) {
                String resourceTypeString = iter.next();
                // Keys must be integer strings naming a ResourceManager.Type; others throw
                // NumberFormatException, which the callers' generic catch blocks handle.
                ResourceManager.Type type = ResourceManager.Type.get(Integer.parseInt(resourceTypeString));
                JSONArray jsonValArray = downloads.getJSONArray(resourceTypeString);
                ArrayList<String> valArray = new ArrayList<>();

                // A type with an empty array still saves an empty queue but does not set
                // isRequestAvailable, so only non-empty types start a download.
                for (int i = 0; i < jsonValArray.length(); i++) {
                    isRequestAvailable = true;
                    valArray.add(jsonValArray.getString(i));
                }

                ResourceManager.saveNextDownloadQueue(sp, type, valArray);
            }

            ResourceManager.saveQueueDownloading(sp, false);

            return isRequestAvailable;
        }

        @Override
        public void onPageStarted(String url) {
        }

        /**
         * ページ読み込みが終了したロード時のイベント
         */
        @Override
        public void onLoadFinished(String url) {
            Log.d("WebViewClient", "onLoadFinished : " + url);
            // Page actions run first, then Unity fades in and the status returns to Idle.
            onLoadFinishedInternal(url);
            sendMsgToUnity("FadeInCurrent", "");

            webViewHelper.updateStatus(WebViewLoadingStatus.Idle);
            // Finishes the history clear deferred by loadRequestWebView, now that the new page is
            // the current entry.
            if (hasClearHistory && (isRenewUnity())) {
                webViewHelper.clearHistory();
                hasClearHistory = false;
            }

            // Only a finish with no retry pending resets the counter, hides the loading view and
            // saves this URL as the referrer for later retries.
            if (!isErrorProcessed) {
                retriedReloadCount = 0;
                hideLoadingView();
                referrerForRetry = url;
            }

            isErrorProcessed = false;
        }

        private void onLoadFinishedInternal(String url) {
            // Clears the silent mark set for the page-move sound in urlLoading.
            if (sePlayer != null) sePlayer.setSilentMove(false); // silent移動のリセット

            if (!url.equals(latestAccessUrl)) {
                if (cvPlayer != null) cvPlayer.resetJustBeforePlayedKey();
                if (cvexPlayer != null) cvexPlayer.resetJustBeforePlayedKey();
            }

            latestAccessUrl = url;

            // On tutorial, home and login pages the cookie for this URL is used to refresh the
            // stored token, userId and cookie string.
            if (isUpdateLoginData(url)) {
                String headerSetCookie = webViewHelper.getCookieString(url);
                if (headerSetCookie != null) updateLoginData(headerSetCookie);
            }

            // The first-view page also gets the sound flags and the device token is sent again,
            // but only after all three players exist.
            if (UrlManager.isFirstViewPage(url)) {
                if (bgmPlayer != null && sePlayer != null && cvPlayer != null) {
                    String preferenceStrings = String.format(
                            "%s, %s, %s",
                            bgmPlayer.canPlay(),
                            sePlayer.canPlay(),
                            cvPlayer.canPlay()
                    );
                    webViewHelper.evaluateJSFunc("exports.common.app.saveSoundConfig", preferenceStrings, null);
                    sendToCrz7ServerManager.sendDeviceToken();
                }
            }

            // 戻るボタンの2度押しなどによるstatus変更の防止
            if (webViewHelper.getStatus().isBackButtonPressed()) return;
            // The steps below run only when this URL has a cookie and the load did not come from
            // the back key.
            String headerSetCookie = webViewHelper.getCookieString(url);
            if (headerSetCookie == null) return; // Cookieがない場合は処理しない

            // Resumes a queue write that was left unfinished, and starts the download check flag
            // when a download was running.
            if (ResourceManager.isQueueDownloading(sp)) {
                requestQueueDownload();
            }
            if (ResourceManager.isDownloading(sp)) {
                startDownloadCheck();
            }

            verifyConfigure(url);

            String resourceRecheck = Str.getCustomSchemeArgument("resourceRecheck", url);
            if (resourceRecheck != null) {
                if (App.getInstance().isUnityEnable()) {
                    // With Unity enabled the map is fetched and a data.size greater than 0 sends
                    // Unity DownloadAsset; a size of 0 shows the "latest" dialog.
                    requestResourceMapApi(response -> { // 受け取り成功
                        try {
                            boolean isAvailable = response.getJSONObject("data").getInt("size") > 0;
                            if (!isAvailable) {
                                showErrorOKDialog(messageManager.get("res.download.latest"), "canDownload", (fragment, bundle) -> {
                                    DialogManager.hideFragment(MainActivity.this, noButtonDialogFragment);
                                });
                            } else {
                                sendMsgToUnityWebView("DownloadAsset");
                            }
                        } catch (JSONException ex) {
                            showErrorOKDialog(messageManager.get("res.error.data.invalid"), "JsonParseError", null);
                        }
                    }, error -> { // 受け取り失敗
                        showErrorOKDialog(messageManager.get("res.download.failed"), "JsonDownloadError", null);
                    });
                    return;
                }
                // Without Unity the user is asked first; Yes runs the queue download and No just
                // closes the dialog.
                DialogManager.setDialogFragmentKeys(MainActivity.this, yesNoFragment, "", "res.download.recheck", "RecheckYesNoDialog",
                        (fragment, bundle) -> {
                            ((YesNoDialogFragment) fragment).setOnClickListeners((dialog, which) -> {
                                // YES
                                requestQueueDownload();
                            }, null);
                            bundle.putString("NoText", messageManager.get("res.select.no"));
                        });
                return;
            }

            // CacheWipe
            String deleteCache = Str.getCustomSchemeArgument("deleteCache", url);
            if (deleteCache != null) {
                // Clears unused cache files with an empty list and false; the page then stops
                // processing.
                cacheManager.deleteUnusedFiles(new ArrayList<>(), false);
                return;
            }

            // send to unity
            String unityCalledMessage = Str.getCustomSchemeArgument("sendMsgToUnity", url);
            if (unityCalledMessage != null) {

                // After start, playOpeningMovie pauses BGM and silences SE outside renew mode (in
                // renew mode nothing is sent), then the message goes to Unity. Before start, only
                // the force-home flag is set.
                if (isGameStart) { // 起動後
                    if (unityCalledMessage.equals("playOpeningMovie")) {
                        if (isRenewUnity()) return;
                        pauseBGM();
                        setIsSilent(true);
                    }
                    sendMsgToUnityWebView(unityCalledMessage);
                } else {
                    // 起動前の場合はホームへ強制的に戻す
                    IsRedirectHomeForce = true;
                }
                return;
            }

            String openPageToUnity = Str.getCustomSchemeArgument("openPageToUnity", url);
            if (openPageToUnity != null) {
                if (isUnityReady) {
                    // The argument is split at its first colon; "gacha:id=3" gives page "gacha"
                    // and parameters "id=3", which Unity gets joined again. An argument without a
                    // colon, or one sent before Unity is ready, is dropped.
                    int index = openPageToUnity.indexOf(":");
                    if (index >= 0) {
                        IsDisplayUnity = true;
                        mUnityPlayer.getFrameLayout().setVisibility(View.VISIBLE);
                        String globalPage = openPageToUnity.substring(0, index);
                        String parameters = openPageToUnity.substring(index + 1);
                        sendMsgToUnity("openPageToUnity", globalPage + ":" + parameters);
                    }
                }
                return;
            }

            String forceRequestReview = Str.getCustomSchemeArgument("forceRequestReview", url);
            if (forceRequestReview != null) {
                // Asks Play Core for the in-app rating flow and launches it when the request
                // succeeds; failures and the flow's outcome are not used.
                ReviewManager manager = ReviewManagerFactory.create(context);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        manager.launchReviewFlow(MainActivity.this, reviewInfo).addOnCompleteListener(secondTask -> {
                            // The flow has finished; the result is not used.
                        });
                    }
                });
                return;
            }

            String confirmNotifications = Str.getCustomSchemeArgument("confirmNotifications", url);
            if (confirmNotifications != null) {
                permissionManager.requestPostNotifications();
                return;
            }

            // Unity BGM stop
            String unityStopBGM = Str.getCustomSchemeArgument("stopBGM", url);
            if (unityStopBGM != null) {
                // In renew mode Unity stops its BGM; otherwise the native BGM player is stopped.
                // stopBGM, stopSound and resumePayment fall through, so one URL can carry several
                // of them.
                if (isRenewUnity()) {
                    sendMsgToUnity("stopBGM", "");
                } else {
                    if (bgmPlayer != null) {
                        bgmPlayer.stop(true);
                    }
                }
            }

            String stopSound = Str.getCustomSchemeArgument("stopSound", url);
            if (stopSound != null) {
                stopSound(stopSound);
            }

            String resumePayment = Str.getCustomSchemeArgument("resumePayment", url);
            if (resumePayment != null && mBilling != null) {
                // Restarts handling of purchases left unfinished, when billing exists.
                mBilling.remainingPurchasesAsync();
            }

            // Debug functions registered in createDebugFunctions run when their names appear in
            // the URL, then sounds tied to this URL play.
            FunctionManager.execute(url);
            playSoundByUrlHash(url);
        }

        private void verifyConfigure(String url) {
            // In renew mode each player's settings are updated from the URL and any triggered
            // settings JSON is sent to Unity wrapped as "configure{...}". Otherwise a player whose
            // setting changed makes the settings page reload with the new values.
            if (isRenewUnity()) {
                // Hash lookup
                if (bgmPlayer != null) {
                    bgmPlayer.updatePref(url);
                    String prefJson = bgmPlayer.getTriggeredConfigByUrl(url);
                    if (prefJson != null) {
                        sendMsgToUnity("Configure", "configure{" + prefJson + "}");
                    }
                }
                if (sePlayer != null) {
                    sePlayer.updatePref(url);
                    String prefJson = sePlayer.getTriggeredConfigByUrl(url);
                    if (prefJson != null) {
                        sendMsgToUnity("Configure", "configure{" + prefJson + "}");
                    }
                }
                if (cvPlayer != null) {
                    cvPlayer.updatePref(url);
                    String prefJson = cvPlayer.getTriggeredConfigByUrl(url);
                    if (prefJson != null) {
                        sendMsgToUnity("Configure", "configure{" + prefJson + "}");
                    }
                }
            } else {
                // pref
                if (bgmPlayer != null && bgmPlayer.updatePref(url)) {
                    bgmPlayer.updateAfter();
                    redirectSettings();
                }
                if (sePlayer != null && sePlayer.updatePref(url)) {
                    redirectSettings();
                }
                if (cvPlayer != null && cvPlayer.updatePref(url)) {
                    redirectSettings();
                }
            }

            // A hardware-acceleration switch in the URL also reloads the settings page so its
            // ON/OFF value matches.
            if (updateHardwareAccelerationIfMatched(url)) {
                redirectSettings();
            }
        }

        public void playSoundByUrlHash(String url) {
            if (url == null) return;

            // In renew mode only Unity plays sounds, and only after start: each player's trigger
            // hash for the URL is sent as a PlaySound message.
            if (isRenewUnity()) {
                if (isGameStart) {
                    if (bgmPlayer != null) {
                        String triggerHash = bgmPlayer.getTriggerHashByUrl(url);
                        if (triggerHash != null) {
                            sendMsgToUnity("PlaySound", triggerHash);
                        }
                    }
                    if (sePlayer != null) {
                        String triggerHash = sePlayer.getTriggerHashByUrl(url);
                        if (triggerHash != null) {
                            sendMsgToUnity("PlaySound", triggerHash);
                        }
                    }
                    if (cvPlayer != null) {
                        String triggerHash = cvPlayer.getTriggerHashByUrl(url);
                        if (triggerHash != null) {
                            sendMsgToUnity("PlaySound", triggerHash);
                        }
                    }
                    if (cvexPlayer != null) {
                        String triggerHash = cvexPlayer.getTriggerHashByUrl(url);
                        if (triggerHash != null) {
                            sendMsgToUnity("PlaySound", triggerHash);
                        }
                    }
                }
                return;
            }

            if (bgmPlayer != null) {
                // Before start a matching BGM URL is only stored for changeNextViewController;
                // after start BGM plays at once. SE, CV and CVEX play only after start.
                if (!isGameStart && bgmPlayer.isMatched(url)) {
                    // 起動前はURLを保持し、起動時に再生する
                    initSoundPlayUrl = url;
                } else {
                    bgmPlayer.playMatched(url);
                }
            }
            if (sePlayer != null && isGameStart) sePlayer.playMatched(url);
            if (cvPlayer != null && isGameStart) cvPlayer.playMatched(url);
            if (cvexPlayer != null && isGameStart) cvexPlayer.playMatched(url);
        }

        private void stopSound(String soundKey) {
            // Positions in the underscore list map to BGM, SE, CV and CVEX; a "0" stops that one.
            // "0_1_0" stops BGM and CV; extra positions do nothing. In renew mode the whole key
            // goes to Unity.
            String[] soundArray = soundKey.split("_");
            if (isRenewUnity()) {
                sendMsgToUnity("stopSound", soundKey);
            } else {
                for (int i = 0; i < soundArray.length; i++) {
                    if (soundArray[i].equals("0")) {
                        switch (i) {
                            case 0:
                                if (bgmPlayer != null) {
                                    bgmPlayer.stop(true);
                                }
                                break;
                            case 1:
                                if (sePlayer != null) {
                                    sePlayer.releaseAll();
                                }
                                break;
                            case 2:
                                if (cvPlayer != null) {
                                    cvPlayer.release();
                                }
                                break;
                            case 3:
                                if (cvexPlayer != null) {
                                    cvexPlayer.release();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        public void onReceivedLoadError(int errorCode, String description, String failingUrl) {
            Log.d("MyXWalkResourceClient", "Load Failed:" + description);
        }

        /**
         * Utils
         */
        private boolean isUpdateLoginData(String url) {
            // The login page string is built with a null token so it matches the login path
            // whatever token follows.
            return webViewHelper.isTutorial(url)
                    || url.contains(UrlManager.homePageString())
                    || url.contains(UrlManager.loginPageString(null))
                    || url.contains(UrlManager.loginToAppPageString());
        }

        private void updateLoginData(String cookieString) {
            SharedPreferences.Editor editor = sp.edit();
            Map<String, String> cookieMap = webViewHelper.getCookieMap();

            String appToken = cookieMap.get("appToken");
            String userId = cookieMap.get("userId");
            // Token and userId are only saved together, and only when both are non-empty; the
            // cookie string is saved on its own.
            if (!TextUtils.isEmpty(appToken) && !TextUtils.isEmpty(userId)) {
                mAppToken = appToken;
                editor.putString("appToken", mAppToken).putString("userId", userId);
                Log.d("CRZ_WEBVIEW_TEST", "LOGIN情報を記録 : " + userId);
            }
            if (!TextUtils.isEmpty(cookieString)) {
                editor.putString("cookieString", cookieString);
            }
            // commit writes synchronously, so sendCookieInfo and isLogin read the new values right
            // after.
            editor.commit();
        }

        private boolean updateHardwareAccelerationIfMatched(String url) {
            boolean isChangeHardwareAcceleration = false;
            String textFormat = messageManager.get("option.hwa");
            // Both checks run on the same URL; if a URL contains both HW_ON and HW_OFF, OFF is
            // applied last and two toasts appear.
            if (url.contains("HW_ON")) {
                webViewHelper.updateHardwareAcceleration(true);
                isChangeHardwareAcceleration = true;
                String enabled = messageManager.get("option.enabled");
                Toast.makeText(context, String.format(textFormat, enabled), Toast.LENGTH_LONG).show();
            }
            if (url.contains("HW_OFF")) {
                webViewHelper.updateHardwareAcceleration(false);
                isChangeHardwareAcceleration = true;
                String disabled = messageManager.get("option.disabled");
                Toast.makeText(context, String.format(textFormat, disabled), Toast.LENGTH_LONG).show();
            }
            return isChangeHardwareAcceleration;
        }

        private void startDownloadCheck() {
            // Sets the downloading flag and puts a Yes handler on the shared yes/no fragment
            // without showing it; the next time that fragment is shown without its own listeners,
            // Yes starts the queue download.
            ResourceManager.saveDownloading(sp, true);
            yesNoFragment.setOnClickListeners((dialog, which) -> {
                // yes
                requestQueueDownload();

            }, null);
        }

        private void startDownload() {
            DialogManager.OnShowFragmentListener hideDialog = (fragment, bundle) -> {
                DialogManager.hideFragment(MainActivity.this, noButtonDialogFragment);
            };
            // On success the downloading flag is cleared and the completion dialog hides the
            // progress dialog; on failure the error dialog does so.
            ResourceManager.startDownload(MainActivity.this, sp,
                    () -> {
                        ResourceManager.saveDownloading(sp, false);
                        DialogManager.setDialogFragmentKeys(MainActivity.this, okFragment, "", "res.download.complete", "successDownload", hideDialog);
                    },
                    e -> {
                        Log.e("resourceCheck", String.valueOf(e));
                        showErrorOKDialog(messageManager.get("res.download.failed"), "startDownloadCheck", hideDialog);
                    }
            );
        }

        private void showErrorOKDialog(String message, String postTag) {
            showErrorOKDialog(message, postTag, null);
        }

        private void showErrorOKDialog(String message, String postTag, DialogManager.OnShowFragmentListener listener) {
            // Error dialogs always reuse the shared okFragment with the error title key.
            DialogManager.setDialogFragmentKeys(MainActivity.this, okFragment, "dialog.error.title", message, postTag, listener);
        }
    }

    /**
     * Set by loadRequestWebView and cleared by onLoadFinished once the deferred history clear has
     * run.
     */
    private boolean hasClearHistory = false;
    /**
     * A BGM URL that matched before start, played and cleared by changeNextViewController.
     */
    private String initSoundPlayUrl = null;

    private RequestQueue requestQueue;
    private Context context;
    /**
     * Not assigned here; addLog does nothing while it is null.
     */
    private TextView loggingView;
    private WebViewHelper webViewHelper;
    private CacheManager cacheManager;
    private MessageManager messageManager;
    private PermissionManager permissionManager;
    private SharedPreferences sp;
    private RenewButtonLayout renewButtonLayout;
    private SendToCrz7ServerManager sendToCrz7ServerManager;

    // app
    private ViewGroup baseLayout;
    private ViewGroup mainLayout;
    private ImageButton startImageButton;
    private ImageButton clearCacheButton;
    private VideoView videoView;
    private LoadingManager loadingManager;

    // dialog
    private OKDialogFragment okFragment;
    private YesNoDialogFragment yesNoFragment;
    private NoButtonDialogFragment noButtonDialogFragment;

    /**
     * Null until initWebView; the Unity download entry points check it before use.
     */
    private WebViewResourceBaseClient baseClient = null;
    /**
     * Fragment-free URL of the last navigation, also set after a back step when Unity is enabled;
     * used to reload after dialogs and to compare in receiveSuccessFromUnity.
     */
    private String lastRequestedUrl = null;

    private CVPlayer cvPlayer;
    private BGMPlayer bgmPlayer;
    private SEPlayer sePlayer;
    private CVEXPlayer cvexPlayer;
    private Billing mBilling;

    void initWebView() {
        webViewHelper = new WebViewHelper(this, sp);
        baseClient = new WebViewResourceBaseClient(sp);
        // The inner client is wrapped for the WebView, so all navigation and load callbacks arrive
        // at baseClient.
        webViewHelper.setResourceClient(new WebViewResourceClient(baseClient, webViewHelper.getWebView()));
        WebViewUIClient uiClient = new WebViewUIClient(webViewHelper.getWebView());
        uiClient.setFileChooseListener(new FileChooseListener() {
            @Override
            public boolean onFileChoose(Intent intent, ValueCallback<Uri[]> filePathCallback) {
                // A chooser still pending is answered with null before the new one is stored,
                // because the WebView waits for an answer to each callback it hands out.
                if (MainActivity.this.filePathCallback != null) {
                    MainActivity.this.filePathCallback.onReceiveValue(null);
                }
                MainActivity.this.filePathCallback = filePathCallback;
                // Request code 101 is matched in onActivityResult and passed to
                // onFilePathCallback.
                startActivityForResult(intent, 101);

                return true;
            }
        });
        webViewHelper.setUIClient(uiClient);
        baseLayout = findViewById(R.id.baseLayout);
        mainLayout = findViewById(R.id.mainLayout);
        mainLayout.addView(webViewHelper.getWebView());
        renewButtonLayout = new RenewButtonLayout(this);
        // The reload button is added over the WebView only when RenewButtonLayout enables it; that
        // also turns off automatic network retries.
        if (renewButtonLayout.useReloadButton()) {
            renewButtonLayout.getRenewButton().setOnClickListener(v -> webViewHelper.reload());
            mainLayout.addView(renewButtonLayout);
        }
        loadingManager = new LoadingManager(this);


    }

    void redirectHome() {
        // Marked before the load starts, so a changeNextViewController that follows fades in this
        // page instead of loading it again.
        isWebViewLoadEndFirst = true;
        String baseUrl = UrlManager.firstPageString(sp.getString("appToken", null), this);
        loadRequest(baseUrl);
    }

    void loadBlankPage() {
        // Empties the current document by script without navigating, so nothing is added to the
        // history.
        webViewHelper.evaluateJavascript("document.documentElement.innerHTML='<html></html>';", null);
    }

    boolean isHomePage() {
        String currentUrl = webViewHelper.getCurrentUrlStr();
        // True only when the first-view page is shown and no load or back step is in progress.
        return UrlManager.isFirstViewPage(currentUrl) && webViewHelper.getStatus() == WebViewLoadingStatus.Idle;
    }

    void resetActivity() {
        // With a WebView the history is cleared and Unity rebooted in place; otherwise a new
        // MainActivity replaces this one.
        if (webViewHelper != null) {
            webViewHelper.clearHistory();
            onFailed();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            this.finish();
        }
    }

    void initLibraries() {
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init, () -> {
            String oneSignalUserId = OneSignal.getDeviceState().getUserId();
            // A non-empty id is saved with the push type; an empty one schedules another attempt
            // from the main handler, which submits this method to the pool again.
            if (!TextUtils.isEmpty(oneSignalUserId)) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("pushType", constant.PUSH_TYPE); // OneSignalTypeId
                editor.putString("pushUserId", oneSignalUserId);
                editor.apply();
            } else { // oneSignalUserId is empty
                // リトライ間隔の定義数までリトライする
                if (pushUserIdRetriedCount < pushUserIdRetryDelaySecondsList.length) {
                    int retryDelaySeconds = pushUserIdRetryDelaySecondsList[pushUserIdRetriedCount];
                    pushUserIdRetriedCount += 1;
                    handler.postDelayed(this::initLibraries, retryDelaySeconds * 1000L);
                }
                // 最大リトライオーバーは黙認
            }
        }, null);
    }

    void initBilling(){
        // Billing is built only once, on the Init pool, and starts its connections with this
        // activity as the completion listener.
        if (mBilling == null ) {
            ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Init,  () -> {
                mBilling = new Billing(getApplication(), sp);
                mBilling.setCompleteListener(MainActivity.this);
                mBilling.startConnections();
            }, null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initLibraries();
        initBilling();
        // A status of 0 means all loads completed; the storage check is then posted to the main
        // handler.
        cacheManager.setLoadCompleteAllListener(status -> {
            // 全てのロードが完了したときに呼ばれる
            if (status == 0) {
                handler.post(this::checkCanDownload);
            }
        });

        // The queue must exist before deleteUnusedFiles and any resource map request add to it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        deleteUnusedFiles();

        // デバッグ用 関数作成
        createDebugFunctions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void sendMsgToUnityWebView(String msg) {
        // Any Unity WebView message marks Unity as shown and makes its frame visible first, so the
        // back key and fadeInEnd treat Unity as in front.
        IsDisplayUnity = true;
        // Unityの描画領域を表示する
        View frameLayout = mUnityPlayer.getFrameLayout();
        if(frameLayout != null && frameLayout.getVisibility() != View.VISIBLE){
            frameLayout.setVisibility(View.VISIBLE);
            Log.d("UnityDebug", "UnityPlayer FrameLayout set to VISIBLE");
        } else if (frameLayout != null) {
            Log.d("UnityDebug", "UnityPlayer FrameLayout is already VISIBLE, skipping");
        }
        super.sendMsgToUnityWebView(msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dgeg2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void loadRequest(String url) {
        // A null URL, for example lastRequestedUrl before any navigation, is ignored.
        if (url == null) {
            return;
        }
        Log.d("loadRequest", url);
        webViewHelper.load(url, null);
    }

    /* 空き容量が足りない場合は警告を表示 */
    private void checkCanDownload() {
        if (!FileManager.canDownload()) {
            DialogManager.setDialogFragmentBase(this, new OKDialogFragment(), "warning.space", "cacheFailedOnce", null);
        }
    }

    private void deleteUnusedFiles() {
        // The URL is built on the calling thread; the request is created on the Delete pool, and
        // every cached directory not in the returned usedParamList is deleted. Errors of any kind
        // are ignored.
        String url = UrlManager.downloadPageString(webViewHelper.getScheme(), webViewHelper.getDomain(), "usedQueryParameter", null);
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Delete, () -> {
            Crz7JsonRequest request = new Crz7JsonRequest(url, null,
                    response -> {
                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray usedParamList = data.getJSONArray("usedParamList");
                            cacheManager.deleteUnusedFiles(getUsedDirList(usedParamList));
                        } catch (Exception ignored) {
                        }
                    }, error -> {
                    }
            );
            requestQueue.add(request);
        }, null);
    }

    ArrayList<String> getUsedDirList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> dirList = new ArrayList<>();
        // An empty array gives an empty list.
        for (int i = 0; i < jsonArray.length(); i++) {
            dirList.add(jsonArray.getString(i));
        }
        return dirList;
    }

    /*
     * BillingCompleteListener
     * */
    @Override
    public void onConsumeComplete(BillingItem iabItem) {
        // The payment event is sent with the stored userId and the current page is reloaded.
        EventTracker.sendPaymentEvent(this, iabItem, sp.getString("userId", null));
        webViewHelper.reload();
    }

    @Override
    public void onPurchaseComplete(PostPaymentResult result) {
        // The dialog text is the message key given by the payment result.
        DialogManager.setDialogFragmentKeys(this, new OKDialogFragment(), "", result.getReasonKey(), "purchaseComplete", null);
    }

    /******************************** ファイルアップロード対応 ********************************/
    /**
     * ファイル選択Activityから戻ってきたときの処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 101:
                onFilePathCallback(resultCode, intent);
                break;
        }
    }

    protected void onFilePathCallback(int resultCode, Intent intent) {
        Uri[] results = null;
        // A multi-select result comes in ClipData and a single one in getData; a cancel or missing
        // data leaves results null, and the page gets null.
        if (resultCode == Activity.RESULT_OK) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                // MULTIPLE FILE CASE
                int numSelectedFiles = clipData.getItemCount();
                results = new Uri[numSelectedFiles];
                for (int i = 0; i < numSelectedFiles; i++) {
                    // RETRIEVE EACH FILE AS NEEDED
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else {
                // SINGLE FILE CASE
                Uri result = intent.getData();
                if (result != null) {
                    results = new Uri[]{result};
                }
            }
        }
        // An activity made again while the picker was open has no page waiting for the files.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(results);
        }
        filePathCallback = null;
    }

    @Override
    public void onTouchLayoutClickListener(MotionEvent event) {
        // Taps are tested in order: clear-cache and start buttons, then nothing while loading,
        // then the reload button; any other tap goes to the WebView.
        if (clearCacheButton != null && isTouchView(clearCacheButton, event)) {
            clearCacheButton.performClick();
            return;
        }
        if (isTouchView(startImageButton, event)) {
            startImageButton.performClick();
            return;
        }
        // ローディング実行時はタッチ処理を行わない
        if (loadingManager.isShowLoadingView()) {
            return;
        }
        if (clearCacheButton != null && isTouchView(clearCacheButton, event)) {
            clearCacheButton.performClick();
            return;
        }
        if (renewButtonLayout.useReloadButton() && isTouchView(renewButtonLayout.getRenewButton(), event)) {
            renewButtonLayout.getRenewButton().performClick();
            return;
        }

        webViewHelper.getWebView().onTouchEvent(event);
    }

    /*
     * Androidのバックキーの処理
     * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the back key is taken; onBackButtonDown returns true on every path, so the
            // system never gets a back press.
            if (onBackButtonDown(event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    protected boolean onBackButtonDown(KeyEvent event) {
        // Without a WebView the only choice offered is the finish confirmation.
        if (webViewHelper == null) {
            showFinishConfirmDialog();
            return true;
        }

        if (!webViewHelper.canOperate()) {
            return true;
        }

        // While a Unity page is shown the back key goes to Unity only.
        if (IsDisplayUnity) {
            sendMsgToUnity("PushBackButton", "");
            return true;
        }

        WebBackForwardList backForwardList = webViewHelper.copyBackForwardList();
        int listSize = backForwardList == null ? 0 : backForwardList.getSize();
        // An empty history does nothing. If the previous page is a Unity-call URL other than
        // DownloadAsset, nothing happens, so back never sends that message again.
        if (listSize != 0) {
            String preUrl = webViewHelper.getPrevUrlStr();
            // Unity呼び出し用のページ（DownloadAsset以外）へは戻らない
            if (preUrl.indexOf("sendMsgToUnity") == -1 || preUrl.indexOf("DownloadAsset") != -1) {
                if (webViewHelper.canGoBack()) {
                    webViewHelper.updateStatus(WebViewLoadingStatus.BackButtonProcessing);
                    String urlBeforeBack = webViewHelper.getCurrentUrlStr();
                    webViewHelper.goBack();
                    // Read right after goBack to see whether the URL changed.
                    String urlAfterBack = webViewHelper.getCurrentUrlStr();

                    if (App.getInstance().isUnityEnable()) {
                        lastRequestedUrl = webViewHelper.getCurrentUrlStr();
                    }

                    // フラグメントの場合はBackButtonが効かず、onPageStarted => load => onLoadFinishedと正常に流れない
                    if (urlBeforeBack.equals(urlAfterBack)) {
                        webViewHelper.updateStatus(WebViewLoadingStatus.Idle);
                    }

                } else if (findViewById(R.id.startUpLayout).getVisibility() == View.GONE && isGameStart) {
                    showFinishConfirmDialog();
                } else {
                    finish();
                }
            }
        }

        return true;
    }

    private void showFinishConfirmDialog() {
        YesNoDialogFragment dialog = new YesNoDialogFragment();
        // Yes reboots Unity back to the splash instead of closing the activity.
        dialog.setOnClickListeners((yesDialog, which) -> {
            reBootUseUnity();
        }, null);

        DialogManager.setDialogFragmentKeys(this, dialog, "", "dialog.message.confirm.finish", "confirmFinish", (fragment, bundle) -> {
            // The status goes back to Idle when the dialog shows, so the next back press works.
            webViewHelper.updateStatus(WebViewLoadingStatus.Idle);
        });
    }

    /**
     * 表示処理はUnityのReady有りを反映
     */
    private void showLoadingView() {
        if (loadingManager == null) return;

        // In renew mode the loading view waits until Unity is ready; hideLoadingView always hides
        // it.
        if (isRenewUnity()) {
            if (isUnityReady) {
                loadingManager.showLoadingView();
            }
        } else {
            loadingManager.showLoadingView();
        }
    }

    private void hideLoadingView() {
        if (loadingManager == null) return;
        loadingManager.hideLoadingView();
    }

    private void createDebugFunctions() {
        FunctionManager.add("resetSP", urlArguments -> {
            // SPを全て排除
            SharedPreferences.Editor editor = sp.edit();
            // Debug: removes every stored preference, including the login token and resource
            // versions.
            for (String key : sp.getAll().keySet()) {
                editor.remove(key);
            }
            editor.apply();
        });

        // Debug: stores the argument as the int bonusId; a non-numeric argument throws
        // NumberFormatException.
        FunctionManager.add("setBonusId", str -> sp.edit().putInt("bonusId", Integer.parseInt(str)).apply());

        FunctionManager.add("iabTest", args -> {
            if (mBilling != null) {
                mBilling.remainingPurchasesAsync();
            }
        });
    }

    @Override
    public void addLog(String log) {
        if (loggingView == null) return;
        // The newest line is put on top of the existing text.
        String text = log + "\n" + this.loggingView.getText();
        this.loggingView.setText(text);
    }
}
