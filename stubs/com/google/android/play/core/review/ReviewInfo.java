// Stand-in for Play in-app review (a store service, not rebuilt here): the handle of one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
