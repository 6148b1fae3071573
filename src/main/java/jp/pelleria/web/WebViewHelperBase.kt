/*
 * Provides the shared base for a WebView wrapper. Subclasses supply history access, navigation,
 * JavaScript evaluation and lifecycle calls, and this class adds back-navigation rules, cookie
 * parsing, guarded JavaScript calls and a stored hardware-acceleration switch. canGoBack combines
 * the subclass check with URL-pattern vetoes. goBack uses getPrevIndex to skip every history entry
 * of the current page at once and runs on the main thread. The status field is settable only by
 * subclasses, and canOperate allows work only while it is Idle.
 */
package jp.pelleria.web

import android.app.Activity
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import jp.pelleria.support.Str
import jp.pelleria.web.entity.CookieClient

abstract class WebViewHelperBase(
    protected val activity: Activity,
    private val sp: SharedPreferences,
) {
    companion object {
        /**
         * These are the page-side handlers that pauseJS, resumeJS and suspendJS call; each call
         * runs only if the handler exists as a function.
         */
        private const val PAUSE_JS_FUNC = "window.onblur"
        private const val RESUME_JS_FUNC = "window.onfocus"
        private const val SUSPEND_JS_FUNC = "appSuspend"
        private const val IS_HARDWARE_ACCELERATED_KEY = "isHardwareAccelerated"

        @JvmStatic
        fun getScheme(urlStr: String?): String? {
            return urlStr?.replace("://.+".toRegex(), "")
        }

        @JvmStatic
        fun getDomain(urlStr: String?): String? {
            return urlStr?.replace("https?://".toRegex(), "")
                ?.replace("/.*".toRegex(), "")
        }
    }
    var status = WebViewLoadingStatus.Idle
        protected set
    protected abstract val currentUrlStr: String?
    protected abstract fun getNoHashUrlStr(atIndex: Int): String?
    protected abstract fun canGoBackOriginal(): Boolean
    protected abstract val currentHistoryIndex: Int

    abstract fun evaluateJavascript(script: String, callback: ValueCallback<String>?)
    abstract fun load(url: String, content: String)

    abstract fun reload()

    /**
     * リロード
     */
    abstract fun reload(mode: Int)
    abstract fun reloadForce()

    /**
     * 「戻る」操作時の必要回数分戻る
     */
    protected abstract fun goBack(backCount: Int)
    abstract fun pauseTimers()
    abstract fun resumeTimers()
    abstract fun onPause()
    abstract fun onResume()
    abstract fun clearHistory()
    abstract fun copyBackForwardList(): WebBackForwardList
    protected abstract fun initWebView()
    abstract fun updateStatus(toStatus: WebViewLoadingStatus)

    private val window: Window = activity.window
    private val cookieManager = CookieClient()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The stored acceleration flag is applied to the window before initWebView runs. Because
     * initWebView is called from the base constructor, subclass property initializers have not run
     * yet when it executes.
     */
    init {
        reflectHardwareAcceleration()
        initWebView()
    }

    open fun canOperate(): Boolean {
        return status == WebViewLoadingStatus.Idle
    }

    fun getScheme(): String? {
        return getScheme(currentUrlStr)
    }

    fun getDomain(): String? {
        return getDomain(currentUrlStr)
    }

    fun getPrevUrlStr(): String? {
        return getNoHashUrlStr(getPrevIndex())
    }

    private fun getGoBackCount(): Int {
        // For example, if the current index is 5 and the previous distinct page starts at index 2,
        // the count is 3.
        return currentHistoryIndex - getPrevIndex()
    }

    /**
     * HTMLの戻る際に「同一ページ同士へのリンクが全て飛ぶ履歴になっている場合」の回避策を実装
     */
    fun canGoBack(): Boolean {
        // Back navigation is allowed only when the subclass permits it and none of the four
        // URL-based vetoes applies.
        return canGoBackOriginal() && !isAllBackHistorySame() && !isBackTutorial() && !isBackChangeServer() && !canBackInUnity()
    }

    fun goBack() {
        // The count is computed inside the runnable, so it reflects the history at the moment the
        // step actually runs.
        executeInMainThread { goBack(getGoBackCount()) }
    }

    private fun isAllBackHistorySame(): Boolean {
        // A null current URL counts as "all same", which disables back navigation.
        val currentUrlStr = this.currentUrlStr ?: return true
        val currentHistoryIndex = this.currentHistoryIndex
        if (currentHistoryIndex >= 0) {
            for (i in 0..currentHistoryIndex) {
                if (currentUrlStr != getNoHashUrlStr(i)) {
                    return false
                }
            }
        }
        return true
    }

    fun isTutorial(urlStr: String?): Boolean {
        // takeUnless yields null when the stripped URL contains "tutorial", so this is true for
        // such URLs and also whenever the stripping helper itself returns null.
        return Str.getNoQueryAndNoHashUrlStr(urlStr)?.takeUnless { it.contains("tutorial") } == null
    }

    private fun isBackTutorial(): Boolean {
        return isTutorial(currentUrlStr) || isTutorial(getPrevUrlStr())
    }

    private fun isBackChangeServer(): Boolean {
        return Str.getNoQueryAndNoHashUrlStr(getPrevUrlStr())
            ?.takeUnless { it.contains("others/serverList") } == null
    }

    /**
     * 戻る操作を禁止すべき画面（Unity画面、ユーザー作成画面など）が前後にある場合 true
     */
    private fun canBackInUnity(): Boolean {
        val prevNoQueryUrlStr = Str.getNoQueryAndNoHashUrlStr(getPrevUrlStr())
        // If the first operand is false, prevNoQueryUrlStr is known to be non-null, so the later
        // checks can call takeUnless without "?.".
        if (prevNoQueryUrlStr?.takeUnless { it.contains("gacha/resultJoint") } == null
                || prevNoQueryUrlStr.takeUnless { it.contains("battle/viewerUnity") } == null
                || prevNoQueryUrlStr.takeUnless { it.contains("top/user-create") } == null
                || prevNoQueryUrlStr.takeUnless { it.contains("home/login-stamp") } == null
        ) {
            return true
        }
        val currentNoQueryUrlStr = Str.getNoQueryAndNoHashUrlStr(currentUrlStr)
        // A null stripped current URL also vetoes going back.
        return currentNoQueryUrlStr?.takeUnless { it.contains("home/index") } == null
                || currentNoQueryUrlStr.takeUnless { it.contains("top/user-create") } == null
    }

    /**
     * 現在のページの一つ前の（異なるURLの）ページの開始履歴インデックスを返す
     */
    private fun getPrevIndex(): Int {
        // Walks backward from the current entry, skipping null entries. The first differing URL
        // marks the start of the previous page's run. The next differing URL after that means the
        // run began one index later. For history [A, B, B, C, C] at index 4, the walk returns 1,
        // so goBack steps back 3 entries.
        val currentUrlStr = this.currentUrlStr ?: return 0
        var currentHistoryIndex = this.currentHistoryIndex
        if (currentHistoryIndex >= 0) {
            var prevUrlStr = currentUrlStr
            while (true) {
                val tempIndex = currentHistoryIndex - 1
                val tempUrlStr = getNoHashUrlStr(currentHistoryIndex)
                if (tempUrlStr != null && prevUrlStr != tempUrlStr) {
                    if (prevUrlStr != currentUrlStr) {
                        // This is a third distinct URL, so the previous page's run starts at the
                        // following index.
                        return currentHistoryIndex + 1
                    }
                    prevUrlStr = tempUrlStr
                }
                if (tempIndex < 0) {
                    return 0
                }
                currentHistoryIndex = tempIndex
            }
        } else {
            return 0
        }
    }

    fun getCookieString(url: String): String? {
        return cookieManager.getCookieString(url)
    }

    fun setCookieString(url: String, cookie: String) {
        cookieManager.setCookieString(url, cookie)
    }

    @JvmOverloads
    fun getCookieMap(urlStr: String? = currentUrlStr): Map<String, String> {
        // A null cookie string from the cookie client also yields an empty map.
        if (urlStr == null) return mapOf()
        // Each ";" segment is split at its first "=": the rest, "=" included, is the value, and a
        // segment with no "=" has an empty one. For duplicate keys, the later one wins.
        return getCookieString(urlStr)?.split(";")?.associate {
            val cookies = it.split("=", limit = 2)
            val key = cookies[0].trim()
            val value = cookies.getOrElse(1) { "" }.trim()
            key to value
        } ?: mapOf()
    }

    fun isHardwareAccelerated(): Boolean {
        // Defaults to true when no value has been stored.
        return sp.getBoolean(IS_HARDWARE_ACCELERATED_KEY, true)
    }

    fun updateHardwareAcceleration(isHardwareAccelerated: Boolean) {
        // Only reflectHardwareAcceleration applies this value, and it runs only at construction,
        // so a change takes effect for the next helper instance.
        sp.edit().putBoolean(IS_HARDWARE_ACCELERATED_KEY, isHardwareAccelerated).apply()
    }

    private fun reflectHardwareAcceleration() {
        if (isHardwareAccelerated()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        }
    }

    /**
     * 指定JavaScriptファンクションを呼ぶ
     */
    fun evaluateJSFunc(func: String, callback: ValueCallback<String>? = null) {
        evaluateJSFunc(func, "", callback)
    }

    /**
     * 指定JavaScriptファンクションを呼ぶ
     */
    fun evaluateJSFunc(
        func: String,
        argStr: String,
        callback: ValueCallback<String>?
    ) {
        // For "a.b.c", this builds a check that a, a.b and a.b.c are each defined, then that a.b.c
        // is a function. The call is made only if every check passes, so a missing handler
        // produces no script error.
        var prevFuncStr = ""
        val conditions = func.split(".").map { funcParentStr ->
            val funcStr = prevFuncStr + funcParentStr
            prevFuncStr = "$funcStr."
            "typeof $funcStr !== 'undefined'"
        }.toMutableList().also {
            it.add("typeof $func === 'function'")
        }.joinToString(" && ")

        // argStr is inserted into the script exactly as given.
        evaluateJavascript("if ($conditions) $func($argStr)", callback)
    }

    /**
     * 一時停止JS実行
     */
    fun pauseJS() = evaluateJSFunc(PAUSE_JS_FUNC)

    /**
     * 再開JS実行
     */
    fun resumeJS() = evaluateJSFunc(RESUME_JS_FUNC)

    /**
     * アプリ中断JS実行
     */
    fun suspendJS() = evaluateJSFunc(SUSPEND_JS_FUNC)

    protected fun executeInMainThread(runnable: Runnable) {
        // The runnable runs immediately on the main thread. From any other thread it is posted, so
        // the caller returns before it runs.
        if (Looper.myLooper() == mainHandler.looper) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }
}
