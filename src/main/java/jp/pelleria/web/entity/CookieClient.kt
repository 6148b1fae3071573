/*
 * Thin wrapper over the process-wide WebView CookieManager. getCookieString gives null when the
 * URL has no cookies.
 */
package jp.pelleria.web.entity

import android.webkit.CookieManager

class CookieClient {
    fun getCookieString(url: String): String? {
        return CookieManager.getInstance().getCookie(url)
    }

    fun setCookieString(url: String, cookie: String) {
        CookieManager.getInstance().setCookie(url, cookie)
    }
}
