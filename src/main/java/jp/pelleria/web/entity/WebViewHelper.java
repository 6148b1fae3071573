/*
 * Implements WebViewHelperBase on top of an Android WebView. It builds a full-size transparent
 * WebView with JavaScript and DOM storage turned on, then forwards the base class's load, reload,
 * lifecycle, history and script calls to it. Settings changes, timers, lifecycle calls and script
 * evaluation go through executeInMainThread. Loading, history reads and navigation call the
 * WebView directly on the caller's thread. initWebView must run before any other method, because
 * every forwarder dereferences webView. History lookups take a fresh copy of the back/forward list
 * on each call and strip the URL fragment with Str.getNoHashUrlStr.
 */
package jp.pelleria.web.entity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;

import jp.pelleria.support.Str;
import jp.pelleria.web.WebViewHelperBase;
import jp.pelleria.web.WebViewLoadingStatus;

public final class WebViewHelper extends WebViewHelperBase {
    /**
     * {@link android.webkit.WebView}.
     */
    private WebView webView;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebViewHelper(Activity activity, SharedPreferences prefs) {
        super(activity, prefs);
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView() {
        // The WebView is bound to the activity passed to the constructor, so it lives no longer
        // than that activity.
        webView = new WebView(getActivity());
        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        // This is a static call, so it applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false); //デバッグを有効にするかどうか
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setFocusable(true);
        webView.setClickable(true);
        webView.setLongClickable(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true); //viewport使用する
        // A fixed 100 percent text zoom keeps page layout independent of the system font-size
        // setting.
        webSettings.setTextZoom(100); //サイズ固定
        webSettings.setAllowFileAccessFromFileURLs(true);
    }

    public void setUIClient(WebChromeClient webChromeClient) {
        getWebView().setWebChromeClient(webChromeClient);
    }

    public void setResourceClient(WebViewClient client) {
        getWebView().setWebViewClient(client);
    }

    @Override
    public void updateStatus(WebViewLoadingStatus status) {
        setStatus(status);
    }

    @Override
    public void load(String url, String referrer) {
        requestWithReferrer(url, referrer);
    }

    @Override
    public void reload() {
        // -1 is WebSettings.LOAD_DEFAULT, so a plain reload puts back the normal cache behaviour
        // that reloadForce may have switched off.
        reload(-1);
    }

    @Override
    public void reloadForce() {
        reload(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public void reload(int cacheMode) {
        executeInMainThread(() -> {
            // The cache mode stays set after the reload. After reloadForce, later loads also skip
            // the cache until reload() resets the mode to -1.
            getWebView().getSettings().setCacheMode(cacheMode);
            getWebView().reload();
        });
    }

    public void requestWithReferrer(String url, String referrer) {
        HashMap<String, String> referrerMap = new HashMap<>();
        // A null referrer leaves the map empty, so loadUrl sends no extra headers.
        if (referrer != null) {
            referrerMap.put("Referer", referrer);
        }
        getWebView().loadUrl(url, referrerMap);
    }

    @Override
    public void pauseTimers() {
        executeInMainThread(() -> getWebView().pauseTimers());
    }

    @Override
    public void resumeTimers() {
        executeInMainThread(() -> getWebView().resumeTimers());
    }

    @Override
    public void onPause() {
        executeInMainThread(() -> getWebView().onPause());
        // pauseJS and suspendJS are called directly, not through executeInMainThread.
        pauseJS();
        suspendJS();
    }

    @Override
    public void onResume() {
        executeInMainThread(() -> getWebView().onResume());
        resumeJS();
    }

    @Override
    public void clearHistory() {
        getWebView().clearHistory();
    }

    @Override
    public WebBackForwardList copyBackForwardList() {
        return getWebView().copyBackForwardList();
    }

    @Override
    public String getCurrentUrlStr() {
        // The current item is null when nothing has been loaded yet, and the method then returns
        // null.
        WebHistoryItem currentItem = getBackForwardList().getCurrentItem();
        return currentItem == null ? null : Str.getNoHashUrlStr(currentItem.getUrl());
    }

    @Override
    protected String getNoHashUrlStr(int index) {
        // getItemAtIndex returns null for an index outside the list, so a bad index yields null
        // instead of throwing.
        WebHistoryItem item = getBackForwardList().getItemAtIndex(index);
        return item == null ? null : Str.getNoHashUrlStr(item.getUrl());
    }

    @Override
    protected int getCurrentHistoryIndex() {
        return getBackForwardList().getCurrentIndex();
    }

    private WebBackForwardList getBackForwardList() {
        return getWebView().copyBackForwardList();
    }

    @Override
    protected boolean canGoBackOriginal() {
        return getWebView().canGoBack();
    }

    @Override
    protected void goBack(int steps) {
        // A positive step count is negated to move backward. For example, steps 2 gives
        // goBackOrForward(-2), two entries back. If the offset is out of range, the WebView does
        // nothing.
        getWebView().goBackOrForward(-steps);
    }

    @Override
    public void evaluateJavascript(String js, ValueCallback<String> callback) {
        executeInMainThread(() -> getWebView().evaluateJavascript(js, callback));
    }

}
