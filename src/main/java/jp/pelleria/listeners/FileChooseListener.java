/*
 * Single-method callback that WebViewUIClient calls with a chooser intent already set for single
 * or multiple selection.
 */
package jp.pelleria.listeners;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * Starts a picker for a page's file input; the chosen files go back through filePathCallback.
 */
public interface FileChooseListener {
    boolean onFileChoose(Intent intent, ValueCallback<Uri[]> filePathCallback);
}
