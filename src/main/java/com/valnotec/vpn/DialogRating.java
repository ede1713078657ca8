/*
 * Hosts the rating dialog with no layout of its own. The chosen star rating is logged to Firebase
 * Analytics as a "Rating" event. A rating of 3 or less opens the feedback email flow, and a higher
 * one opens the store rating flow. Either way the activity then finishes.
 */
package com.valnotec.vpn;

import android.os.Bundle;

public class DialogRating extends BaseActivity implements ReviewManager.RatingDialog.OnRatingListener {

    @Override
    public void onRatingSelected(android.support.v4.app.DialogFragment dialog, int rating) {
        Bundle bundle = new Bundle();
        bundle.putInt("rating", rating);
        mFirebaseAnalytics.logEvent("Rating", bundle);

        if(rating <= 3) {
            ReviewManager.getInstance(getApplicationContext()).sendFeedbackEmail(this);

            finish();
        } else {
            ReviewManager.getInstance(getApplicationContext()).rateOnPlayStore(this);

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ReviewManager.RatingDialog ratingDialog = new ReviewManager.RatingDialog();
        // Set before show() so the dialog has this activity to report its rating to through
        // onRatingSelected.
        ratingDialog.hostActivity = this;
        ratingDialog.show(getSupportFragmentManager(), "");
    }
}
