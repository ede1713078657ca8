/*
 * Tests when ReviewManager prompts for a rating and what DialogRating does with the stars chosen.
 * Timing is driven through the REVIEWDATA preferences: prompts back-dates LASTPOPUPTIME, calls
 * maybeShowRatingDialog and reports whether DialogRating was started. resetReviewManager clears
 * the singleton so each test, and PurchaseTest's setUp, works on a new manager.
 */
package com.valnotec.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReviewManagerTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600 * 1000L;
    private Application app;
    private Activity host;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = app.getSharedPreferences("REVIEWDATA", 0);
        resetReviewManager();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The manager is a process-wide singleton; each test is a new process. */
    static void resetReviewManager() throws Exception {
        // The static instance field is cleared through reflection with setAccessible.
        Field instance = ReviewManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Back-dates LASTPOPUPTIME by the given hours, then returns true only if the next started
     * activity is DialogRating. For example, 49 hours gives now minus 49 × 3600000 = 176400000 ms.
     */
    private boolean prompts(long hoursSinceLast) {
        preferences.edit().putLong("LASTPOPUPTIME", System.currentTimeMillis() - hoursSinceLast * HOUR).commit();
        ReviewManager.getInstance(host).maybeShowRatingDialog();
        Intent started = shadowOf(host).getNextStartedActivity();
        return started != null && started.getComponent().getClassName().equals(DialogRating.class.getName());
    }

    @Test
    public void promptsAfterTwoDaysThenEveryThreeDaysAtMostSixTimes() {
        // A first call starts nothing. After that, 47 hours is too soon and 49 prompts, around the
        // 48-hour mark. Then 71 is too soon and 73 prompts, around 72 hours. Prompts 2 to 6 bring
        // POPUPCOUNT to 6, after which even 1000 hours does not prompt.
        ReviewManager.getInstance(host).maybeShowRatingDialog();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(false, prompts(47));
        assertTrue(prompts(49));
        assertEquals(false, prompts(71));
        for (int i = 2; i <= 6; i++) {
            assertTrue(prompts(73));
        }
        assertEquals(6, preferences.getInt("POPUPCOUNT", 0));
        assertEquals(false, prompts(1000));

        // HASREVIEWED stops the prompt even when the count is back at 1.
        preferences.edit().putInt("POPUPCOUNT", 1).putBoolean("HASREVIEWED", true).commit();
        assertEquals(false, prompts(1000));
    }

    /**
     * Opens DialogRating and drains the looper so its dialog fragment is attached. Continue must
     * stay hidden until a star is tapped. The helper then taps star number star, from 1 to 5, taps
     * continue, and returns the finished activity so the caller can read the Intent it started.
     */
    private DialogRating rate(int star) {
        DialogRating activity = Robolectric.buildActivity(DialogRating.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        View view = dialog.getView();
        View continueButton = view.findViewById(R.id.continueButton);
        assertEquals(View.GONE, continueButton.getVisibility());
        view.findViewById(new int[] {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5}[star - 1]).performClick();
        assertEquals(View.VISIBLE, continueButton.getVisibility());
        continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void lowRatingOpensTheFeedbackMailChooser() {
        // Three stars starts a chooser around an ACTION_SENDTO to the support mail address and
        // records LASTFEEDBACKTIME.
        Intent chooser = shadowOf(rate(3)).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
        assertTrue(preferences.getLong("LASTFEEDBACKTIME", 0) > 0);
    }

    @Test
    public void highRatingOpensTheStore() {
        // A store activity is registered for the details URI so that the Intent resolves. Five
        // stars then starts that URI and sets HASREVIEWED.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valnotec.vpn"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);

        Intent started = shadowOf(rate(5)).getNextStartedActivity();
        assertEquals(store.getData(), started.getData());
        assertTrue(preferences.getBoolean("HASREVIEWED", false));
    }
}
