/*
 * Adapts WebViewClient callbacks to an IWebViewResourceClient. It forwards page start and finish,
 * main-frame errors, URL-override decisions and request interception, and only logs other events.
 * One flag records whether the current page failed to load in the main frame: onPageStarted clears
 * it, onReceivedError sets it, and onPageFinished uses it to hide or show the WebView around the
 * client's onLoadFinished call.
 */
package jp.pelleria.web.entity;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.pelleria.support.Environment;
import jp.pelleria.web.IWebViewResourceClient;

public class WebViewResourceClient extends WebViewClient {

    private IWebViewResourceClient client;
    private boolean isShownErrorPage;

    public WebViewResourceClient(IWebViewResourceClient client, WebView webView) {
        this.client = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        client.onPageStarted(url);
        // The flag resets on every new page start, so an error on one page never hides the next
        // page.
        isShownErrorPage = false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Log.d("WebView", "onLoadResource: " + url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {

        Log.d("WebView", "onPageCommitVisible: " + url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.d("WebView", "onRenderProcessGone: " + detail.toString());
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Sub-resource failures such as images or scripts are ignored. Only a main-frame failure
        // hides the page and reaches the client.
        if (request.isForMainFrame()) {
            isShownErrorPage = true;
            client.onReceivedError(
                    error.getErrorCode(),
                    error.getDescription().toString(),
                    request.getUrl().toString()
            );
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        super.onFormResubmission(view, dontResend, resend);
        // After the default handling, the current URL is loaded again with loadUrl.
        view.loadUrl(view.getUrl());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // HTTP status errors go to the client but do not set isShownErrorPage, so such a page is
        // still made visible when it finishes.
        if (!request.isForMainFrame()) return;
        client.onReceivedHttpError(
                request.getUrl().toString(),
                errorResponse.getStatusCode(),
                errorResponse.getResponseHeaders()
        );

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // If the client returns true, the WebView cancels its own load of the URL. If it returns
        // false, the load goes ahead. Both overloads share this rule.
        return client.urlLoading(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return client.urlLoading(request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        WebResourceResponse response = client.interceptRequest(url);
        // A null from the client falls back to the WebView's default loading for that request.
        return response == null ? super.shouldInterceptRequest(view, request) : response;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The view is hidden before onLoadFinished and shown only after it. On success, the
        // client's callback therefore runs while the view still has its previous visibility.
        if (isShownErrorPage) {
            view.setVisibility(View.GONE);
        }
        client.onLoadFinished(url);
        if (!isShownErrorPage) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (Environment.Companion.mustBasicAuth()) {
            handler.proceed("", "");
        }
    }
}
