/*
 * Loading states of the WebView. Two of them together cover a back navigation that is still in
 * progress.
 */
package jp.pelleria.web

enum class WebViewLoadingStatus {
    Idle,
    Loading,
    BackButtonPressed,
    BackButtonProcessing;

    /** True from the back key until the page it went back to has loaded. */
    val isBackButtonPressed: Boolean
        get() = this == BackButtonPressed || this == BackButtonProcessing
}
