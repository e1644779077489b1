/* Stand-in for the Play in-app review API (not available here): the review flow completes at once without showing anything. */
package com.google.android.play.core.review;

public class ReviewInfo { }
