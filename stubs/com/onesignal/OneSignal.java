// Stand-in for the OneSignal SDK 4.x (a push service): once initialised with a context and given
// an app id, the device has a user id, made once per install and kept in the app's preferences.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OneSignal {
    private static final String PREFS = "onesignal";
    private static final String USER_ID_KEY = "userId";

    private static Context context;
    private static String appId;

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(Object notificationReceivedEvent);
    }

    public static class OSDeviceState {
        private final String userId;

        OSDeviceState(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }

    public static void initWithContext(Context context) {
        OneSignal.context = context.getApplicationContext();
    }

    public static void setAppId(String appId) {
        OneSignal.appId = appId;
    }

    /**
     * The handler is never stored or called here, unlike the SDK.
     */
    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
    }

    public static OSDeviceState getDeviceState() {
        if (context == null) {
            return null;
        }
        if (appId == null || appId.isEmpty()) {
            return new OSDeviceState(null);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString(USER_ID_KEY, null);
        // The id is made at once here, where the SDK has one only after registering with its
        // server.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(USER_ID_KEY, userId).apply();
        }
        return new OSDeviceState(userId);
    }
}
