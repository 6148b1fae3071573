/*
 * Lets callers ask for the notification permission with one call on the activity they pass in. The
 * user's answer comes back to that activity's onRequestPermissionsResult, carrying
 * REQUEST_POST_NOTIFICATIONS as its request code.
 */
package jp.pelleria.support;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
    /**
     * Passed to requestPermissions and returned with the result, so the answer can be told apart
     * from other permission requests.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 1001;

    private final Activity activity;

    public PermissionManager(Activity activity, SharedPreferences sp) {
        this.activity = activity;
    }

    /** Asks for the notification permission (Android 13 and later) while it is not granted. */
    public void requestPostNotifications() {
        // Before TIRAMISU, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATIONS);
    }
}
