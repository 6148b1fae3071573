/*
 * Maps trigger substrings found in a URL to an action name plus the query parameters to fill from
 * shared preferences. getSender picks an entry whose key occurs in the URL. getParams then reads
 * each mapped preference key into a map keyed by UrlManager query-parameter keys.
 */
package jp.pelleria;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.pelleria.support.UrlManager;

public class PreferenceSender {
    /**
     * Both triggers use the same action: PUSH_CHECK_ON sends the push type and user id, and
     * PUSH_CHECK_OFF sends no parameters.
     */
    private static final HashMap<String, PreferenceSender> SendTriggerPreferenceSenderMap = new HashMap<String, PreferenceSender>() {{
            put("PUSH_CHECK_ON", new PreferenceSender("registerPushUserId", new HashMap<UrlManager.QueryParamKey, String>() {{
                put(UrlManager.QueryParamKey.PushType, "pushType");
                put(UrlManager.QueryParamKey.PushUserId, "pushUserId");
            }}));
            put("PUSH_CHECK_OFF", new PreferenceSender("registerPushUserId", new HashMap<UrlManager.QueryParamKey, String>() {{
            }}));
    }};

    private static final String TAG = "PreferenceSender";

    private final String actionName;
    private final HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap;

    private PreferenceSender(String actionName, HashMap<UrlManager.QueryParamKey, String> queryParamPreferenceKeyMap) {
        this.actionName = actionName;
        this.queryParamPreferenceKeyMap = queryParamPreferenceKeyMap;
    }

    public static PreferenceSender getSender(String url) {
        Log.d(TAG, "getSendAction's param url: " + url);

        // HashMap iteration order is unspecified, so a URL containing both triggers may match
        // either one. No match returns null, which callers must handle.
        for (Map.Entry<String, PreferenceSender> entry : SendTriggerPreferenceSenderMap.entrySet()) {
            if (url.contains(entry.getKey())) {
                Log.d(TAG, "getSender is matched: " + entry.getKey());
                return entry.getValue();
            }
        }

        Log.d(TAG, "getSender is NOT matched.");
        return null;
    }

    public String getActionName() {
        return this.actionName;
    }

    public HashMap<UrlManager.QueryParamKey, String> getParams(SharedPreferences pref) {
        HashMap<UrlManager.QueryParamKey, String> params = new HashMap<>();

        for (Map.Entry<UrlManager.QueryParamKey, String> entry : this.queryParamPreferenceKeyMap.entrySet()) {
            // A preference that is absent is sent as an empty string, so every mapped key always
            // appears in the result.
            params.put(entry.getKey(), pref.getString(entry.getValue(), ""));
        }

        return params;
    }
}
