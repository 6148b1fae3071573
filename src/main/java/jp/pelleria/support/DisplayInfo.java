/*
 * Gives the display width and height in pixels from the activity's resource DisplayMetrics,
 * fetched once at construction.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayInfo {
    private final DisplayMetrics metrics;

    public DisplayInfo(Activity activity) {
        metrics = activity.getResources().getDisplayMetrics();
    }

    public int getViewWidth() {
        return metrics.widthPixels;
    }

    public int getViewHeight() {
        return metrics.heightPixels;
    }
}
