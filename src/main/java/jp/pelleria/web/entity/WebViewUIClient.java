/*
 * A WebChromeClient that answers a page's file input by building the chooser intent from the
 * page's parameters and passing it to the listener. The listener's boolean answer goes back to the
 * WebView.
 */
package jp.pelleria.web.entity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.pelleria.listeners.FileChooseListener;

/**
 * Hands a page's file chooser to the FileChooseListener.
 */
public class WebViewUIClient extends WebChromeClient {
    private FileChooseListener fileChooseListener;

    public WebViewUIClient(WebView webView) {
    }

    public void setFileChooseListener(FileChooseListener listener) {
        fileChooseListener = listener;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Intent intent = fileChooserParams.createIntent();
        // EXTRA_ALLOW_MULTIPLE is set when the input accepts several files, so the picker lets the
        // user choose more than one.
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Returning true commits the app to calling filePathCallback once the choice is made.
        // setFileChooseListener must have been called before any page opens a chooser.
        return fileChooseListener.onFileChoose(intent, filePathCallback);
    }
}
