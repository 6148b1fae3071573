/*
 * Sends a form-encoded POST and parses the JSON reply through the base class, which also supplies
 * the shared headers. The parent's JSON body is passed as null. Instead, getBody turns the
 * optional params map into key=value pairs, each URL-encoded with getParamsEncoding(), and
 * getBodyContentType declares that same charset.
 */
package jp.pelleria.web.request

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

import jp.pelleria.support.UrlManager

import org.json.JSONObject

/**
 * JSON形式のレスポンスを受け取るRequest
 */
class Crz7PostRequest(urlStr:String,
                      private val params:Map<UrlManager.QueryParamKey,  String>? = null,
                      listener: com.android.volley.Response.Listener<JSONObject>,
                      errorListener: com.android.volley.Response.ErrorListener):
        Crz7JsonRequestBase(com.android.volley.Request.Method.POST, urlStr, null, listener, errorListener) {

    override fun getBodyContentType(): String {
        return "application/x-www-form-urlencoded; charset=${this.getParamsEncoding()}"
    }

    override fun getBody(): ByteArray? {
        val p = params
        // A null or empty map sends no body at all rather than an empty string.
        return if (p.isNullOrEmpty()) null
        else encodeParams(p)
    }

    private fun encodeParams(params: Map<UrlManager.QueryParamKey,  String>): ByteArray {
        val encodedParams = StringBuilder()
        try {
            for (entry in params.entries) {
                val key = entry.key
                val value = entry.value
                encodedParams.append(URLEncoder.encode(key.keyName, paramsEncoding))
                encodedParams.append('=')
                encodedParams.append(URLEncoder.encode(value, paramsEncoding))
                // Every pair ends with '&', so the body keeps a trailing separator; for example,
                // keys with keyName a and b and values 1 and 2 give a=1&b=2&, in the map's
                // iteration order.
                encodedParams.append('&')
            }
            return encodedParams.toString().toByteArray(Charset.forName(paramsEncoding))
        } catch (uee: UnsupportedEncodingException) {
            throw RuntimeException("Encoding not supported: " + paramsEncoding, uee)
        }
    }
}
