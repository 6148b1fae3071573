/*
 * Sends JSON GET or POST requests through one request queue shared by every instance. The first
 * instance creates the queue from its context. Each call builds the full API url from a path and
 * queues the request with the caller's listeners.
 */
package jp.pelleria.support

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import jp.pelleria.web.request.Crz7JsonRequest
import org.json.JSONObject

class HttpRequest(context: Context) {
    init {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context)
        }
    }

    fun asyncGetRequest(urlPath: String, params: HashMap<String, String>?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener) {
        asyncRequest(urlPath, params, Request.Method.GET, listener, errorListener)
    }

    fun asyncPostRequest(urlPath: String, params: HashMap<String, String>?, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener) {
        asyncRequest(urlPath, params, Request.Method.POST, listener, errorListener)
    }

    private fun asyncRequest(urlPath: String, params: HashMap<String, String>?, method: Int, listener: Response.Listener<JSONObject>?, errorListener: Response.ErrorListener) {
        val url = UrlManager.apiUrlString(urlPath, null)

        // A null or empty params map sends no JSON body at all, rather than an empty object.
        val request = Crz7JsonRequest(method, url, if (params.isNullOrEmpty()) null else JSONObject(params), listener, errorListener)
        requestQueue?.add(request)
    }

    companion object {
        /**
         * Stays null until the first instance is built. While it is null, add is skipped and the
         * request is dropped.
         */
        var requestQueue: RequestQueue? = null
    }
}
