package jp.pelleria.web.request

import com.android.volley.Response

import org.json.JSONObject

/**
 * JSON形式のレスポンスを受け取るRequest
 */
class Crz7JsonRequest(method:Int,                               // http method /// @see com.android.volley.Request.Method
                      urlStr:String,                            // url
                      jsonRequest:JSONObject?,
                      listener: com.android.volley.Response.Listener<JSONObject>?,
                      errorListener: com.android.volley.Response.ErrorListener): Crz7JsonRequestBase(method, urlStr, jsonRequest, listener, errorListener) {

    // リクエストボディがなければGET、あればPOST
    constructor(urlStr: String,
                jsonRequest: JSONObject?,
                listener: Response.Listener<JSONObject>,
                errorListener: Response.ErrorListener):
            this(if (jsonRequest == null) com.android.volley.Request.Method.GET else com.android.volley.Request.Method.POST,
                 urlStr, jsonRequest, listener, errorListener)
}
