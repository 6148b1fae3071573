/*
 * Extends Volley's JsonObjectRequest so that every subclass sends the same headers. getHeaders
 * builds a new map on each call. The map stays empty unless Environment.mustBasicAuth() is true,
 * in which case it holds a Basic Authorization entry. Subclasses supply the method, URL and body.
 */
package jp.pelleria.web.request

import android.util.Base64

import com.android.volley.toolbox.JsonObjectRequest

import jp.pelleria.support.Environment

import org.json.JSONObject

/**
 * Crazy7独自のFields を追加する
 */
abstract class Crz7JsonRequestBase(method: Int,
                                   urlStr: String,
                                   jsonRequest: JSONObject?,
                                   listener: com.android.volley.Response.Listener<JSONObject>?,
                                   errorListener: com.android.volley.Response.ErrorListener): JsonObjectRequest(method, urlStr, jsonRequest, listener, errorListener) {

    /**
     * Pairs each response status with its numeric code: -1 for Undefined and 0 for Success.
     */
    enum class ResponseCode(val code:Int) {
        Undefined(-1),
        Success(0)
    }


    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        if (!Environment.mustBasicAuth()) return headers //  ベーシック認証が必要ない場合
        val credentials = ":"
        // NO_WRAP keeps the Base64 text on one line, so no line break ends up inside the header
        // value.
        val base64EncodedCredentials = Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
        headers.put("Authorization", "Basic $base64EncodedCredentials")
        return headers
    }
}
