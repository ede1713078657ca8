/*
 * Exercises the subscription flows end to end under Robolectric, against the test API and a
 * StoreStandIn installed on the application. The flows are restoring an account from an owned
 * receipt, reaching the catalogue from the server list, the upgrade button's dialogs, and the
 * results delivered to PurchaseActivity and PurchaseSubscriptionActivity. setUp must run before
 * any screen is built. It starts the API, installs the store, binds the VPN service and clears the
 * ReviewManager singleton, so each test starts from the same state. Server and store work finishes
 * on callbacks, so the helpers and tests block on waitUntil before asserting.
 */
package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.click;
import static com.valnotec.vpn.AppTestSupport.messageOf;
import static com.valnotec.vpn.AppTestSupport.nextStarted;
import static com.valnotec.vpn.AppTestSupport.waitForDialog;
import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnotec.stub.StoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private Application app;
    /**
     * Installed on the application in setUp. purchase returns the result Intent that the screens
     * receive, and setPrice decides whether a product has a price to offer.
     */
    private StoreStandIn store;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApi();
        app = RuntimeEnvironment.getApplication();
        store = new StoreStandIn().install(app);
        AppTestSupport.bindVpnService();
        ReviewManagerTest.resetReviewManager();
    }

    /**
     * Sends the purchase data and signature extras of a store result Intent to the server as a
     * receipt for the signed-in account, then blocks until the success callback runs. Errors are
     * ignored, so a rejected receipt shows only as the wait never being satisfied.
     */
    private void addReceipt(Intent purchase) throws Exception {
        // A one-element array lets the lambda set the flag, because lambdas may capture only
        // effectively final locals.
        final boolean[] done = new boolean[1];
        AVVPNApplication.getApp().getVpnComponent().addReceipt(null, purchase.getStringExtra("INAPP_PURCHASE_DATA"),
                purchase.getStringExtra("INAPP_DATA_SIGNATURE"), node -> done[0] = true, error -> { });
        waitUntil(() -> done[0]);
    }

    @Test
    public void firstStartRestoresTheAccountThatOwnsTheSubscription() throws Exception {
        // On a clean start an account is registered and MainActivity opens with no form.
        Robolectric.buildActivity(SignupOrLoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The account that bought it; then a new install.
        AVVPNApplication.getApp().refreshComponent();
        // A separate named account is signed up and a monthly receipt is attached to it, so the
        // purchase belongs to that buyer.
        String buyer = AppTestSupport.signUp("buyer-" + UUID.randomUUID(), "pw").getUserId();
        addReceipt(store.purchase("vpn_premium_monthly"));
        // Clearing KEYCLIENTSTORAGE and rebuilding the component drops the stored credentials,
        // while the store still holds the purchase.
        app.getSharedPreferences("KEYCLIENTSTORAGE", Context.MODE_PRIVATE).edit().clear().commit();
        AVVPNApplication.getApp().refreshComponent();

        // This start has to find the buyer through the owned subscription: the toast and the
        // matching user id both show it.
        Robolectric.buildActivity(SignupOrLoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("You have been automatically signed in to your existing account.", ShadowToast.getTextOfLatestToast());
        assertEquals(buyer, AVVPNApplication.getApp().getVpnComponent().getUserId());
        assertTrue(AVVPNApplication.getApp().getVpnComponent().setLoggedOut());
    }

    @Test
    public void premiumLocationLeadsToTheCatalogue() throws Exception {
        AppTestSupport.signIn();
        // Giving the trial a price is what lets it be offered once the premium row is chosen.
        store.setPrice("vpn_premium_trial", "$0.00");
        ChooseServer chooser = Robolectric.buildActivity(ChooseServer.class).setup().get();
        final android.widget.ListView list = chooser.findViewById(R.id.serverList);
        waitUntil(() -> list.getAdapter() != null);
        // Row 3 is taken as a premium location. Confirming its dialog starts PurchaseActivity for
        // the trial and finishes the chooser.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent offer = nextStarted();
        assertEquals(PurchaseActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("vpn_premium_trial", offer.getStringExtra("productId"));
        assertTrue(chooser.isFinishing());

        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, offer).setup().get();
        LinearLayout holder = purchase.findViewById(R.id.subscriptionHolder);
        // The catalogue lists the trial, the monthly plan and the yearly plan in that order. The
        // trial's button shows its name instead of $0.00, and the other buttons show a price per
        // period.
        assertEquals(3, holder.getChildCount());
        String[] expected = {"7-Day free trial", "Monthly VPN Subscription", "Yearly VPN Subscription"};
        String[] prices = {"7-Day free trial", "$4.99/Month", "$39.99/Year"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) holder.getChildAt(i).findViewWithTag("productName")).getText().toString());
            assertEquals(prices[i], ((TextView) holder.getChildAt(i).findViewWithTag("button")).getText().toString());
        }
    }

    /**
     * Drains the main looper after setup so that work posted while the screen was created has run
     * before the test clicks anything.
     */
    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void upgradeReportsAlreadyOwnedThenNothingToOffer() throws Exception {
        AppTestSupport.signIn();
        // Both products are bought in the store but are not yet known to the server.
        store.purchase("vpn_premium_trial");
        store.purchase("vpn_premium_yearly");
        MainActivity main = main();
        // The trial's plan is owned once the store's purchases are sent.
        main.findViewById(R.id.upgradeButton).performClick();
        // The first click sends the store's purchases and answers with code 1005. The dialog must
        // be dismissed before the second click.
        AlertDialog owned = waitForDialog();
        assertEquals("No upgrade is available right now (1005).", messageOf(owned));
        click(owned, DialogInterface.BUTTON_POSITIVE);

        // No more trial for this account, and both plans are owned.
        main.findViewById(R.id.upgradeButton).performClick();
        assertEquals("No upgrade is available right now (1001).", messageOf(waitForDialog()));
    }

    @Test
    public void upgradeWithoutAStorePriceFails() throws Exception {
        AppTestSupport.signIn();
        main().findViewById(R.id.upgradeButton).performClick();
        // No product has a price, so the upgrade ends with code 1004.
        assertEquals("No upgrade is available right now (1004).", messageOf(waitForDialog()));
    }

    @Test
    public void purchaseResultsThatAreNoPurchase() throws Exception {
        AppTestSupport.signIn();
        // catalogue binds SubscriptionManager and waits for the purchase query before the screens
        // below are built.
        catalogue();
        PurchaseActivity cancelled = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // A cancelled result finishes the screen at once with RESULT_CANCELED.
        cancelled.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        PurchaseActivity noData = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // RESULT_OK with null data, and RESULT_OK with data that holds only a productId and no
        // signature extra, each show a different error dialog and then finish cancelled.
        noData.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("Purchase failed. Please try again later.", messageOf(waitForDialog()));
        assertEndsWith(noData, Activity.RESULT_CANCELED);

        PurchaseActivity broken = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        broken.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"x\"}"));
        assertEquals("Error processing purchase. Please try again later.", messageOf(waitForDialog()));
        assertEndsWith(broken, Activity.RESULT_CANCELED);
    }

    /**
     * Fetches the dialog whose message the caller has already read, dismisses it with the positive
     * button, and checks that the screen is finishing with the given result code.
     */
    private void assertEndsWith(Activity activity, int resultCode) throws Exception {
        AlertDialog dialog = waitForDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
    }

    /**
     * Sets a trial price, binds SubscriptionManager from a bare host activity, and builds a
     * PurchaseActivity inside onPurchased, blocking until that has happened. onError is empty, so
     * a failed query shows only as the wait not ending.
     */
    private PurchaseActivity catalogue() throws Exception {
        store.setPrice("vpn_premium_trial", "$0.00");
        final PurchaseActivity[] screen = new PurchaseActivity[1];
        SubscriptionManager.bindAndQueryPurchases(Robolectric.buildActivity(Activity.class).setup().get(), new SubscriptionManager.PurchaseListener() {
            @Override
            public void onPurchased(String productId, int durationUnit, String purchasePrice, String originalPrice) {
                screen[0] = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
            }

            @Override
            public void onError(int errorCode) {
            }
        });
        waitUntil(() -> screen[0] != null);
        return screen[0];
    }

    @Test
    public void buyInThePurchaseScreen() throws Exception {
        AppTestSupport.signIn();
        PurchaseActivity declined = catalogue();
        ((LinearLayout) declined.findViewById(R.id.subscriptionHolder)).getChildAt(1).findViewWithTag("button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error initiating the purchase process. Please try again later.", messageOf(waitForDialog()));
        assertEndsWith(declined, Activity.RESULT_CANCELED);

        // A completed monthly result succeeds. Delivering the same Intent again to a new screen
        // succeeds as well, so a repeated receipt is accepted.
        Intent bought = store.purchase("vpn_premium_monthly");
        PurchaseActivity paid = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        paid.onActivityResult(1001, Activity.RESULT_OK, bought);
        assertEquals("Subscription completed successfully. ", messageOf(waitForDialog()));
        assertEndsWith(paid, Activity.RESULT_OK);

        PurchaseActivity again = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        again.onActivityResult(1001, Activity.RESULT_OK, bought);
        assertEquals("Subscription completed successfully. ", messageOf(waitForDialog()));
        assertEndsWith(again, Activity.RESULT_OK);

        // The fine print carries exactly two links, and each one opens WebViewActivity. The link
        // texts are sorted so the check does not depend on span order.
        TextView finePrint = again.findViewById(R.id.finePrint);
        Spanned text = (Spanned) finePrint.getText();
        List<String> linked = new ArrayList<>();
        for (ClickableSpan link : text.getSpans(0, finePrint.length(), ClickableSpan.class)) {
            linked.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
            link.onClick(finePrint);
            assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        Collections.sort(linked);
        assertEquals("[Privacy Policy, Terms and Conditions]", linked.toString());
    }

    @Test
    public void upgradeFromTheMainScreen() throws Exception {
        AppTestSupport.signIn();
        store.setPrice("vpn_premium_trial", "$0.00");
        // With a trial price set, the upgrade button opens PurchaseSubscriptionActivity for the
        // trial, with a description built as name, dash, price.
        main().findViewById(R.id.upgradeButton).performClick();
        Intent offer = nextStarted();
        assertEquals(PurchaseSubscriptionActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("vpn_premium_trial", offer.getStringExtra("productId"));
        assertEquals("7-Day free trial - $0.00", offer.getStringExtra("description"));

        PurchaseSubscriptionActivity screen = Robolectric.buildActivity(PurchaseSubscriptionActivity.class, offer).setup().get();
        assertEquals("7-Day free trial - $0.00", ((TextView) screen.findViewById(R.id.subscriptionDetails)).getText().toString());
        for (int id : new int[] {R.id.termsAndUsage, R.id.privacyPolicy}) {
            screen.findViewById(id).performClick();
            assertEquals(WebViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        // Tapping subscriptionText ends in a dialog whose dismissal finishes the screen with
        // RESULT_CANCELED.
        screen.findViewById(R.id.subscriptionText).performClick();
        assertEndsWith(screen, Activity.RESULT_CANCELED);

        // Each case builds a new screen from the same offer, because the previous screen has
        // already finished.
        PurchaseSubscriptionActivity closed = Robolectric.buildActivity(PurchaseSubscriptionActivity.class, offer).setup().get();
        closed.findViewById(R.id.closeButton).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        PurchaseSubscriptionActivity paid = Robolectric.buildActivity(PurchaseSubscriptionActivity.class, offer).setup().get();
        paid.onActivityResult(1001, Activity.RESULT_OK, store.purchase("vpn_premium_trial"));
        assertEquals("Subscription completed successfully. ", messageOf(waitForDialog()));
        assertEndsWith(paid, Activity.RESULT_OK);
    }
}
