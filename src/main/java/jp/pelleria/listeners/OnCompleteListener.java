/*
 * Callback without a result. ResourceManager.startDownload calls it on the main thread once its
 * downloads are done.
 */
package jp.pelleria.listeners;

public interface OnCompleteListener {
    void onComplete();
}
