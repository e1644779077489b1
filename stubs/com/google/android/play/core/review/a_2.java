/* Stand-in for the Play in-app review API (not available here): the review flow completes at once without showing anything. */
package com.google.android.play.core.review;

import android.content.Context;

import playreview.ReviewClient;

/** The review-client factory: a(context). */
public class a_2 {
    public static ReviewClient a(Context context) { return new ReviewClient(); }
}
