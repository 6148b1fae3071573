/*
 * The app's side of WebView loading, given as plain URLs, codes and headers: error reports,
 * whether to keep a URL from loading, an optional replacement response, and the start and end of a
 * page.
 */
package jp.pelleria.web;

import android.webkit.WebResourceResponse;

import java.util.Map;

/**
 * What the app does for the WebView's client callbacks.
 */
public interface IWebViewResourceClient {
    void onReceivedError(int errorCode, String description, String failingUrl);

    void onReceivedHttpError(String failingUrl, int statusCode, Map<String, String> responseHeaders);

    /** True when the app handled the URL and the WebView must not load it. */
    boolean urlLoading(String url);

    /** The response to give instead of loading the URL, or null. */
    WebResourceResponse interceptRequest(String url);

    void onPageStarted(String url);

    void onLoadFinished(String url);
}
