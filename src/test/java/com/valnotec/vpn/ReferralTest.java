/*
 * Tests referral codes: redeeming one by typing it or through a referral link, and the
 * refer-a-friend screen's code, bonus, copy, share and help link. setUp signs in the device's
 * account, reads its code, logs out and signs up a second account. Every test therefore starts as
 * a friend who holds the first account's code. Server calls are awaited with waitUntil before any
 * result is checked.
 */
package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.nextStarted;
import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.engine.core.XmlNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    /**
     * The first account's referral code, filled in by setUp.
     */
    private String code;

    /** This device's account and its referral code; then another account signed up in its place. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApi();
        final String[] result = new String[1];
        // A null default keeps result null until a code actually arrives, and that null is what
        // waitUntil waits on.
        AppTestSupport.signIn().getReferralCode(null, node -> result[0] = node.getStringAttribute("code", null), error -> { });
        waitUntil(() -> result[0] != null);
        code = result[0];
        AVVPNApplication.getApp().getVpnComponent().logout();
        AppTestSupport.signUp("friend-" + UUID.randomUUID(), "pw");
    }

    /**
     * Opens the redeem screen, types the code and submits it. Callers then check the toast or the
     * activity that was started.
     */
    private RedeemACodeActivity redeem(String typed) {
        RedeemACodeActivity activity = Robolectric.buildActivity(RedeemACodeActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.txtRedeemACode)).setText(typed);
        activity.findViewById(R.id.btnSubmit).performClick();
        return activity;
    }

    @Test
    public void redeemACode() throws Exception {
        // An unknown code only shows a failure toast.
        redeem("NO-SUCH-CODE");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Redemption Failed. Please try again.", ShadowToast.getTextOfLatestToast());

        // The real code opens ReferAFriendActivity flagged as successful and finishes the redeem
        // screen.
        RedeemACodeActivity activity = redeem(code);
        Intent success = nextStarted();
        assertEquals(ReferAFriendActivity.class.getName(), success.getComponent().getClassName());
        assertTrue(success.getBooleanExtra("IsRedeemSuccessful", false));
        assertTrue(activity.isFinishing());

        // The same code twice is refused.
        ShadowToast.reset();
        redeem(code);
        // Only the appearance of a toast is checked, not its text.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void referralLinkOpensRedeemWithTheCode() {
        // A link that carries the code as its referralCode query parameter resolves to
        // RedeemACodeActivity. That screen fills the field with the code and enables submit.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/vpn/referral/index.html?referralCode=" + code));
        assertEquals(RedeemACodeActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        RedeemACodeActivity activity = Robolectric.buildActivity(RedeemACodeActivity.class, link).setup().get();
        assertEquals(code, ((TextView) activity.findViewById(R.id.txtRedeemACode)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void referAFriendShowsCodeAndBonus() throws Exception {
        final boolean[] redeemed = new boolean[1];
        // The friend redeems the code directly through VpnManager. The test then logs back in with
        // signIn, and the screen shows the first account's code and bonus.
        AVVPNApplication.getApp().getVpnComponent().submitCode(code, null, node -> redeemed[0] = true, error -> { });
        waitUntil(() -> redeemed[0]);
        AVVPNApplication.getApp().getVpnComponent().logout();
        AppTestSupport.signIn();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferAFriendActivity.class).putExtra("IsRedeemSuccessful", false);
        ReferAFriendActivity activity = Robolectric.buildActivity(ReferAFriendActivity.class, intent).setup().get();
        final TextView codeView = activity.findViewById(R.id.txtReferralCode);
        final TextView bonus = activity.findViewById(R.id.txtReferrerBonus);
        waitUntil(() -> codeView.getText().length() > 0 && bonus.getText().length() > 0);
        assertEquals(code, codeView.getText().toString());
        assertEquals("100", bonus.getText().toString());
        // title_placeholder receives exactly one child view.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.title_placeholder)).getChildCount());

        // Clicking the code copies it to the clipboard as the first clip item.
        codeView.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser whose wrapped Intent is an ACTION_SEND, and its text contains a
        // referral link with the code.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("index.html?referralCode=" + code));

        activity.findViewById(R.id.txtHowReferralsWork).performClick();
        Intent howItWorks = nextStarted();
        assertEquals(WebViewActivity.class.getName(), howItWorks.getComponent().getClassName());
        assertFalse(howItWorks.getStringExtra("url").isEmpty());
    }

    @Test
    public void referAFriendHidesTheLoadingBarWhenTheCodeFails() throws Exception {
        // With no session, the code request fails. The screen must toast the timeout message and
        // hide the loading panel.
        AVVPNApplication.getApp().getVpnComponent().logout();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferAFriendActivity.class).putExtra("IsRedeemSuccessful", false);
        ReferAFriendActivity activity = Robolectric.buildActivity(ReferAFriendActivity.class, intent).setup().get();
        waitUntil(() -> "Connection timed out. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
    }
}
