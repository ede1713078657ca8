/*
 * Decides when to ask the user for an app rating, and also provides the rating dialog, a feedback
 * email and a store rating link. All state lives in the REVIEWDATA preferences. LASTPOPUPTIME and
 * POPUPCOUNT set the pace of the prompt, HASREVIEWED stops it, and LASTFEEDBACKTIME records when
 * feedback was sent. maybeShowRatingDialog checks and updates that state before it starts the
 * DialogRating activity. rateOnPlayStore is the only shown code that sets HASREVIEWED, and one
 * ReviewManager instance is shared through getInstance.
 */
package com.valnotec.vpn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.engine.core.BaseApplication;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ReviewManager {

    private static ReviewManager instance = null;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor preferencesEditor = null;
    private Context context = null;

    String feedbackDefault = "";



    private ReviewManager(Context context) {

        // Mode 0 is Context.MODE_PRIVATE, so the REVIEWDATA file is private to the app.
        preferences = context.getSharedPreferences("REVIEWDATA", 0);
        preferencesEditor =  preferences.edit();

        this.context = context;

        // Sets the first prompt time on first use, so the 48-hour wait before the first prompt
        // counts from when the manager was first created.
        if (preferences.getLong("LASTPOPUPTIME", 0L) == 0) {
            preferencesEditor.putLong("LASTPOPUPTIME", Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis()).apply();
        }
    }

    /**
     * The first call fixes the context for good; later calls return the same instance and ignore
     * their argument.
     */
    public static ReviewManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReviewManager(context);
        }

        return instance;
    }


    /**
     * Five-star rating dialog. hostActivity must be set before the view is created, because
     * onCreateView uses it for the inflater and the star colours.
     */
    public static class RatingDialog extends DialogFragment {

        public interface OnRatingListener {
            void onRatingSelected(DialogFragment dialog, int rating);
        }

        private ImageView[] starViews;
        private Button continueButton;
        private Button skipButton;

        private int selectedRating = 0;

        public Activity hostActivity;

        private OnRatingListener ratingListener;

        /**
         * Lets the anonymous click listeners pass this fragment to the rating callback.
         */
        RatingDialog dialog = this;

        public RatingDialog() {
            super();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // If the host activity does not implement OnRatingListener, ratingListener stays null.
            // Continue then depends on a listener being present.
            try {
                ratingListener = (OnRatingListener)activity;
            }catch (ClassCastException e) {
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LayoutInflater hostInflater = (LayoutInflater)hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View ratingLayout = hostInflater.inflate(R.layout.ai_dialog_rating, container);

            starViews = new ImageView[] {
              (ImageView)ratingLayout.findViewById(R.id.star1),
              (ImageView)ratingLayout.findViewById(R.id.star2),
              (ImageView)ratingLayout.findViewById(R.id.star3),
              (ImageView)ratingLayout.findViewById(R.id.star4),
              (ImageView)ratingLayout.findViewById(R.id.star5)
            };

            continueButton = (Button) ratingLayout.findViewById(R.id.continueButton);
            skipButton = (Button) ratingLayout.findViewById(R.id.skipButton);

            // Both buttons stay hidden until a star is chosen.
            continueButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            continueButton.setEnabled(false);

            OnClickListener starClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Maps the tapped star to a rating from 1 to 5. A view with any other id
                    // leaves the previous rating unchanged.
                    if (v.getId() == R.id.star1) {
                        selectedRating = 1;
                    } else if (v.getId() == R.id.star2) {
                        selectedRating = 2;
                    } else if (v.getId() == R.id.star3) {
                        selectedRating = 3;
                    } else if (v.getId() == R.id.star4) {
                        selectedRating = 4;
                    } else if (v.getId() == R.id.star5) {
                        selectedRating = 5;
                    }
                    // Stars up to the rating turn yellow and the rest turn grey. For example, a
                    // rating of 3 colours indices 0 to 2 yellow and indices 3 and 4 grey.
                    for (int i = 0; i < selectedRating; i++) {
                        starViews[i].setImageDrawable(getResources()
                                .getDrawable(R.drawable.round_star_black_36));
                        starViews[i].setColorFilter(ContextCompat.getColor(hostActivity, R.color.yellowstar), PorterDuff.Mode.SRC_IN);
                    }
                    for (int i = selectedRating; i < 5; i++) {
                        starViews[i].setImageDrawable(getResources()
                                .getDrawable(R.drawable.round_star_black_36));
                        starViews[i].setColorFilter(ContextCompat.getColor(hostActivity, R.color.AIBtnGrey), PorterDuff.Mode.SRC_IN);
                    }
                    // The first real selection reveals both buttons and enables Continue.
                    if (selectedRating != 0) {
                        continueButton.setEnabled(true);
                        continueButton.setVisibility(View.VISIBLE);
                        skipButton.setVisibility(View.VISIBLE);
                    }


                }
            };

            // Every star starts grey and shares one click listener.
            for (int i = 0; i < starViews.length; i++) {
                starViews[i].setImageDrawable(getResources().getDrawable(R.drawable.round_star_black_36));
                starViews[i].setColorFilter(ContextCompat.getColor(hostActivity, R.color.AIBtnGrey), PorterDuff.Mode.SRC_IN);
                starViews[i].setOnClickListener(starClickListener);
            }

            continueButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands over the chosen rating before closing. onDismiss then also finishes
                    // the host activity.
                    ratingListener.onRatingSelected(dialog, selectedRating);
                    dismiss();
                }
            });

            skipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return ratingLayout;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog result = super.onCreateDialog(savedInstanceState);
            Window window = result.getWindow();
            // The title feature has to be requested before the dialog gets its content view, which
            // only happens after onCreateDialog returns.
            window.requestFeature(Window.FEATURE_NO_TITLE);

            return result;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

            super.onDismiss(dialog);

            // Dismissing by any route, whether Continue, Skip or back, closes the activity that
            // hosted the dialog.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Starts the rating activity only if the user has not reviewed, fewer than six prompts have
     * been shown, and enough hours have passed since the last prompt time.
     */
    public void maybeShowRatingDialog() {

        boolean hasReviewed = preferences.getBoolean("HASREVIEWED", false);

        if (hasReviewed) {
            return;
        }

        int popupCount = preferences.getInt("POPUPCOUNT", 0);

        // Counts 0 to 5 pass this check and each one adds one, so the prompt appears at most six
        // times.
        if (popupCount > 5) {
            return;
        }


        long lastPopupTime = preferences.getLong("LASTPOPUPTIME", 0L);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        // When no time is stored, the new time is saved but the local value stays 0, so the
        // elapsed time is measured from the epoch and passes both waits.
        if (lastPopupTime == 0) {
            preferencesEditor.putLong("LASTPOPUPTIME", cal.getTimeInMillis()).apply();
        }

        long elapsedTime = cal.getTimeInMillis() - lastPopupTime;

        // elapsed time in hours
        elapsedTime = elapsedTime / (1000*60*60);

        // The first prompt needs 48 whole hours. For example, 47.9 hours truncates to 47 and
        // returns here.
        if (elapsedTime < 48 && popupCount == 0) {
            return;
        }

        // Later prompts need 72 hours. For example, with POPUPCOUNT 1, 60 hours returns here.
        if (elapsedTime < 72 && popupCount > 0) {
            return;
        }

        popupCount++;

        // The count and time are saved before the activity starts, so a prompt counts as shown
        // even if the user skips it.
        preferencesEditor.putInt("POPUPCOUNT", popupCount).apply();
        preferencesEditor.putLong("LASTPOPUPTIME", cal.getTimeInMillis()).apply();

        Intent intent = new Intent(context, DialogRating.class);
        context.startActivity(intent);


    }

    public void sendFeedbackEmail(Context context) {

        // Stays "?" if the package lookup fails.
        String version = "?";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ex) {
        }


        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@vendor.example", null));

        String subject = BaseApplication.getInstance().getComponent().getAppName() + " Feedback [" + version + "]";
        // Three leading blank lines leave room for the user's text above the app name, device
        // maker, model, SDK level, unique id and user id.
        String body = "\n\n\n" + BaseApplication.getInstance().getComponent().getAppName() + "["
                + Build.MANUFACTURER + " " + Build.MODEL + " @" + Build.VERSION.SDK_INT + "] "
                + BaseApplication.getInstance().getComponent().getUniqueId()
                + "\n" + BaseApplication.getInstance().getComponent().getUserId();


        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // Lets the email intent start outside an activity task when the context is not an
        // Activity.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(emailIntent, "Send Feedback using:"));

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Written whenever the chooser is launched, whether or not an email is actually sent.
        this.preferencesEditor.putLong("LASTFEEDBACKTIME", cal.getTimeInMillis()).apply();

    }

    /**
     * Opens the app's market details page only if some installed app can handle the market link.
     */
    public void rateOnPlayStore(Context context) {
        String myAppPackage = context.getApplicationContext().getPackageName();
        Uri uri = Uri.parse("market://details?id=" + myAppPackage);
        Intent intent  = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent , 0);
        // If no handler exists, nothing opens and HASREVIEWED stays false, so prompts keep coming.
        if (otherApps.size() > 0) {
            context.startActivity(intent);
            preferencesEditor.putBoolean("HASREVIEWED", true).apply();
        }
    }

}
