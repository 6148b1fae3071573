// Stand-in for Play in-app review (a store service, not rebuilt here): every flow is granted and
// completes at once; a launch is written to the Android log under the tag "ReviewManager".
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    public static final String LOG_TAG = "ReviewManager";

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(LOG_TAG, "launchReviewFlow " + activity.getClass().getSimpleName());
        return Tasks.forResult(null);
    }
}
