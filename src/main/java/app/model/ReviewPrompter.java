/*
 * Shows the in-app review flow on request, or opens the store page through a VIEW intent.
 * requestReview works on the UI thread: it asks asynchronously for a ReviewInfo and launches the
 * flow only when that request succeeds. A failed request ends silently, and thrown exceptions are
 * logged.
 */
package app.model;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.garnera.dranenix.MainActivity;

public class ReviewPrompter {
	private MainActivity activity = null;
	private Intent viewIntent = null;
	private ReviewManager reviewManager;
	private ReviewInfo reviewInfo;

	public ReviewPrompter(MainActivity activity){
		try{
			this.activity = activity;
		}catch(Exception ex){MainActivity.logError(ex);}
	}

	public void requestReview(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// Each call creates a new ReviewManager, replacing the stored one.
					reviewManager = ReviewManagerFactory.create(activity);

					Task<ReviewInfo> request = reviewManager.requestReviewFlow();
					request.addOnCompleteListener(task -> {
						if (task.isSuccessful()) {
							// We got the ReviewInfo object
							reviewInfo = (ReviewInfo) task.getResult();
							Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
							flow.addOnCompleteListener(task1 -> {
								// nothing to do once the review flow has finished
							});
						}
					});


				}catch(Exception ex){MainActivity.logError(ex);}
			}
		});
	}

	public void openStorePage(){
		try {
			// Any failure to start the activity, such as no app handling the intent, is printed
			// rather than rethrown.
			Intent intent = new Intent("android.intent.action.VIEW",
					Uri.parse("https://market.android.com/details?id=com.example.tilegame"));
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
