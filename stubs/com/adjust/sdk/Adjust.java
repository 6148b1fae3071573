// Stand-in for the Adjust SDK v5 (an attribution service): nothing leaves the device; what would be
// sent is written to the Android log under the tag "Adjust".
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    public static final String LOG_TAG = "Adjust";

    private static AdjustConfig config;

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(LOG_TAG, "initSdk " + adjustConfig.appToken + " " + adjustConfig.environment);
    }

    public static void setPushToken(String token, Context context) {
        Log.i(LOG_TAG, "setPushToken " + token);
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null) {
            return;
        }
        Log.i(LOG_TAG, "trackEvent " + event);
    }
}
