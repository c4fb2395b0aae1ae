package com.game.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Google Play's in-app review and this app's store page, for the game's RequestInAppReview and
 * OpenAppstore.
 */
class ReviewPlugin {
    private final Activity activity;
    private final ReviewManager reviewManager;

    public ReviewPlugin(Activity activity) {
        this.activity = activity;
        // The manager is bound to this activity, which is also the one the review flow is later
        // launched on.
        this.reviewManager = ReviewManagerFactory.create(activity);
    }

    public void requestInAppReview() {
        // The review flow is launched only once Google Play has handed back a ReviewInfo.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The flow needs the ReviewInfo from this very task. It gives no sign of whether a
                // dialog actually appeared.
                reviewManager.launchReviewFlow(activity, task.getResult());
            } else {
                // A failure is only logged, and the caller is never told.
                Log.e("Unity", "requestReviewFlow failed", task.getException());
            }
        });
    }

    public void openStorePage() {
        // Both store links use this app's own package name, so each build opens its own page.
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // No store app handles market:// links: open the same page in the browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
