/*
 * Builds the URLs of the app's web pages and APIs as strings with Android's Uri.Builder. Each
 * builder method fixes a path and passes it to one of two assembly methods, urlString or
 * apiUrlString, along with any query keys. Unless a caller passes its own scheme or authority,
 * both are read from baseUrl on every call, so setting baseUrl redirects all later URLs. The two
 * predicate methods at the end rebuild the default home, top and settings URLs and do a prefix
 * match against them.
 */
package jp.pelleria.support

import android.content.Context
import android.net.Uri
import android.util.Log
import jp.pelleria.BuildConfig

object UrlManager {
    @JvmStatic
    val appVersion = BuildConfig.VERSION_CODE.toString()

    @JvmStatic
    private val authority: String
        get() = baseUrl?.let { Uri.parse(it).authority } ?: "webapp.example"

    private const val DEBUG_APP_VERSION_SUFFIX = ".99999.TEST"

    /**
     * When set, its scheme and authority replace https://webapp.example in every URL built here.
     */
    @JvmStatic
    var baseUrl: String? = null

    private const val HOME_PAGE = "home/index"
    private const val TOP_PAGE = "top/index"
    private const val LOGIN_PAGE = "app/top/appLogin"
    private const val LOGIN_TO_APP_PAGE = "app/webAccount/loginToApp"
    private const val SETTINGS_PAGE = "others/settings"
    private const val SEND_PAGE_BASE = "app/send"
    private const val DOWNLOAD_PAGE_BASE = "api/download"
    private const val SEND_API_BASE = "api/send"

    @JvmStatic
    val baseUrlString: String
        get() {
            return urlString()
        }

    @JvmStatic
    private fun getScheme(): String {
        // A baseUrl without a scheme parses to a null scheme, so https is used.
        return baseUrl?.let { Uri.parse(it).scheme } ?: "https"
    }

    @JvmStatic
    private fun getBaseDomain(): String {
        return authority
    }

    @JvmStatic
    fun firstPageString(token: String?, context: Context): String {
        // Cid is filled from the install referrer that EventTracker holds, and unity is always 1.
        val queryParamMap =
            mutableMapOf(
                QueryParamKey.AppVerHyphen to appVersion,
                QueryParamKey.Cid to EventTracker.loadInstallationReferrer(context),
                QueryParamKey.Unity to "1"
            )
        // With a token, the result is the login page with the map plus token. Without one, it is
        // the top page with the same three keys.
        val loginUrl = token?.let { loginPageString(token = it, queryParamMap = queryParamMap) }
        return loginUrl ?: topPageString(queryParamMap = queryParamMap)
    }

    @JvmStatic
    @JvmOverloads
    fun topPageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(
            path = TOP_PAGE,
            queryParamMap = queryParamMap
        )
    }

    @JvmStatic
    @JvmOverloads
    fun homePageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(
            path = HOME_PAGE,
            queryParamMap = queryParamMap
        )
    }

    /**
     * The token is written into the caller's map, so a map passed in here is changed after the
     * call.
     */
    @JvmStatic
    @JvmOverloads
    fun loginPageString(token: String?, queryParamMap: MutableMap<QueryParamKey, String> = mutableMapOf()): String {
        token?.let {
            queryParamMap[QueryParamKey.Token] = token
        }
        return urlString(
            path = LOGIN_PAGE,
            queryParamMap = queryParamMap
        )
    }

    @JvmStatic
    @JvmOverloads
    fun loginToAppPageString(queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(
            path = LOGIN_TO_APP_PAGE,
            queryParamMap = queryParamMap
        )
    }

    @JvmStatic
    @JvmOverloads
    fun settingsPageString(scheme: String?, authority: String?, queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(
            path = SETTINGS_PAGE,
            scheme = scheme,
            authority = authority,
            queryParamMap = queryParamMap
        )
    }
    /**
     * The flags are sent as given under the keys BGM, SE and HW. CV is added only when playCV is
     * non-null. A null scheme or authority falls back to the baseUrl defaults.
     */
    @JvmStatic
    fun settingsPageString(scheme: String?, authority: String?, playBGM: String, playSE: String, playCV: String?, hardwareAccelerated: String): String {
        val queryParamMap =
            mutableMapOf(
                QueryParamKey.BGM to playBGM,
                QueryParamKey.SE to playSE,
                QueryParamKey.HW to hardwareAccelerated
            )
        playCV?.let {
            queryParamMap[QueryParamKey.CV] = playCV
        }
        return settingsPageString(scheme, authority, queryParamMap)
    }

    @JvmStatic
    fun sendPageString(scheme: String?, authority: String?, actionName: String, queryParamMap: Map<QueryParamKey, String>): String {
        return urlString(
            path = "$SEND_PAGE_BASE/$actionName",
            scheme = scheme,
            authority = authority,
            queryParamMap = queryParamMap
        )
    }

    @JvmStatic
    @JvmOverloads
    fun sendApiPageString(actionName: String, queryParamMap: Map<QueryParamKey, String>? = null): String {
        return urlString(
            path = "$SEND_API_BASE/$actionName",
            queryParamMap = queryParamMap,
            authority = authority
        )
    }

    @JvmStatic
    fun downloadPageString(scheme: String?, authority: String?, actionName: String, queryParamMap: Map<QueryParamKey, String>?): String {
        return urlString(
            path = "$DOWNLOAD_PAGE_BASE/$actionName",
            scheme = scheme,
            authority = authority,
            queryParamMap = queryParamMap
        )
    }

    /**
     * Unlike urlString, it logs the full URL, query included.
     */
    @JvmStatic
    @JvmOverloads
    fun apiUrlString(path: String, queryParamMap: Map<QueryParamKey, String>? = null): String {
        val builder = Uri.Builder()
            .scheme(getScheme())
            .encodedAuthority(getBaseDomain())
        // Only one leading slash is removed, so "/user/info" becomes "user/info" before it is
        // appended as an already-encoded path.
        val actualPath = if (path.startsWith("/")) path.substring(1) else path
        builder.appendEncodedPath(actualPath)
        queryParamMap?.forEach { (key, value) ->
            builder.appendQueryParameter(key.keyName, value)
        }
        val urlString = builder.build().toString()
        Log.d("UrlManager", "urlString: $urlString")
        return urlString
    }

    /**
     * The path is appended as already encoded, while query values are encoded by
     * appendQueryParameter.
     */
    private fun urlString(path: String? = null, scheme: String? = null, authority: String? = null, queryParamMap: Map<QueryParamKey, String>? = null): String {
        val builder = Uri.Builder()
            .scheme(scheme ?: getScheme())
            .encodedAuthority(authority?: getBaseDomain())
        path?.let {
            builder.appendEncodedPath(it)
        }
        queryParamMap?.forEach { (key, value) ->
            builder.appendQueryParameter(key.keyName, value)
        }
        // The result is built before clearQuery runs, so the returned string keeps its query and
        // only the logged copy is trimmed.
        val urlString = builder.build().toString()
        // Query parameters may carry the login token, so they are left out of the log
        Log.d("UrlManager", "urlString: ${builder.clearQuery().build()}")
        return urlString
    }

    enum class Env {
        Prod, Stage, Dev, Debug
    }

    enum class QueryParamKey(keyName: String = "") {
        Token("token"),
        Cid("cid"),
        AppVerHyphen("app-ver"),
        AppVer("appVer"),
        UserId("uid"),
        Ver("ver"),
        Unity("unity"),
        PushType("ptype"),
        PushUserId("puid"),

        BGM,
        SE,
        CV,
        HW;

        /**
         * The constructor parameter shadows this property. When it is left empty, the constant's
         * own name is used, so BGM is sent as "BGM" and Token as "token".
         */
        val keyName: String = if (keyName.isEmpty()) this.name else keyName
    }

    @JvmStatic
    fun isFirstViewPage(urlStr: String): Boolean {
        // Only URLs on the current default scheme and authority can match. Any query, such as the
        // one firstPageString adds, still matches because this is a prefix test.
        return urlStr.startsWith(homePageString()) || urlStr.startsWith(topPageString())
    }

    @JvmStatic
    fun isSettingPage(urlStr: String): Boolean {
        // Passing nulls compares against the bare default settings URL, so a settings URL built
        // with another scheme or authority returns false.
        return urlStr.startsWith(settingsPageString(null, null, null))
    }

}
