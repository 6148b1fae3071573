/*
 * Registers the device push token with the server once per token. saveAndSendDeviceToken stores
 * the token and clears the sent flag, then calls sendDeviceToken. sendDeviceToken posts the token
 * together with the stored app token. It sets the flag only when the server answers with the
 * success code. A failed or unsuccessful send leaves the flag false, so a later sendDeviceToken
 * call tries again.
 */
package jp.pelleria.support

import android.content.Context
import android.content.SharedPreferences
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import jp.pelleria.App
import jp.pelleria.web.request.Crz7JsonRequestBase
import jp.pelleria.web.request.Crz7PostRequest

class SendToCrz7ServerManager(val context: Context) {
    private var requestQueue: RequestQueue? = null

    private val sp: SharedPreferences by lazy {
        App.getInstance().getSharedPreferences(App.getInstance().packageName + "_preferences", Context.MODE_PRIVATE)
    }

    fun saveAndSendDeviceToken(token: String? = null) {
        sp.edit().run {
            putString("deviceToken", token)
            putBoolean("isDeviceTokenSent", false)
            apply()
        }
        sendDeviceToken()
    }

    @Synchronized fun sendDeviceToken() {
        val isSent = sp.getBoolean("isDeviceTokenSent", false)
        if (isSent) {
            return
        }

        // If either the app token or the device token is missing, nothing is sent. The flag stays
        // false, so a later call can send once both are stored.
        val userToken = sp.getString("appToken", null) ?: return
        val deviceToken = sp.getString("deviceToken", null) ?: return
        val params = mapOf(UrlManager.QueryParamKey.Token to userToken,
                UrlManager.QueryParamKey.PushType to "4",
                UrlManager.QueryParamKey.PushUserId to deviceToken)

        val url = UrlManager.sendApiPageString("registerPushUserId")
        val request = Crz7PostRequest(
                url, params,
                Response.Listener { response ->
                    val code = response?.getInt("code") ?: Crz7JsonRequestBase.ResponseCode.Undefined.code
                    response?.getString("message")
                    if (code == Crz7JsonRequestBase.ResponseCode.Success.code) {
                        sp.edit().putBoolean("isDeviceTokenSent", true).apply()
                    }
                },
                Response.ErrorListener { _ ->
                }
        )

        // Each manager instance creates its own queue on its first send and reuses it afterwards.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
            requestQueue?.run {
                start()
            }
        }

        requestQueue?.add(request)
    }
}
