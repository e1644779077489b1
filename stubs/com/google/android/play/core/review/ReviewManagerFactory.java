/* Stand-in for the Play in-app review API (not available here): the review flow completes at once without showing anything. */
package com.google.android.play.core.review;

import android.content.Context;

/** Makes the review manager for a context. */
public class ReviewManagerFactory {
    public static ReviewManager create(Context context) { return new ReviewManager(); }
}
