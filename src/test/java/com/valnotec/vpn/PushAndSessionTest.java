/*
 * Checks the session work that runs without any screen in front: push token updates, ping
 * messages, out-of-data notices, and VpnManager's login listener, check-in and token refresh. Each
 * test starts the test API and creates PushNotificationMessageService through Robolectric. The
 * server side finishes on callbacks, so results are awaited with waitUntil before they are
 * asserted.
 */
package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.engine.core.AccountSession.ApiException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PushAndSessionTest {

    private PushNotificationMessageService push;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApi();
        push = Robolectric.buildService(PushNotificationMessageService.class).create().get();
    }

    /**
     * Builds a push message whose data holds only a title. The tests use the title to choose the
     * message kind.
     */
    private static RemoteMessage message(String title) {
        return new RemoteMessage(Collections.singletonMap("title", title));
    }

    @Test
    public void newTokenReachesTheServerWhenLoggedIn() throws Exception {
        // Before sign-in the token is only kept locally as the default, and the server copy stays
        // empty. After sign-in a new token is sent, and the wait ends once the server copy matches
        // it.
        push.onNewToken("before-login");
        final VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        assertEquals("before-login", session.getDefaultGcm());
        assertEquals("", session.getGcmOnServer());

        AppTestSupport.signIn();
        push.onNewToken("new-token");
        waitUntil(() -> session.getGcmOnServer().equals("new-token"));
    }

    @Test
    public void pingRefetchesUserInfo() throws Exception {
        final VpnManager session = AppTestSupport.signIn();
        final long fetched = session.getUserInfoTimestamp();
        // The sleep makes a refetch land on a later millisecond than the recorded timestamp, so
        // the strict greater-than check can pass.
        Thread.sleep(5);
        push.onMessageReceived(message("ping"));
        waitUntil(() -> session.getUserInfoTimestamp() > fetched);
    }

    @Test
    public void outOfDataNoticeOnlyWhenNoScreenIsStarted() throws Exception {
        AppTestSupport.signIn();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // While an activity is started, the notice posts nothing. After that activity is paused
        // and stopped, the same message posts one notification titled Out of Data that uses the
        // app's notification sound.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        push.onMessageReceived(message("VPN_OUT_OF_DATA"));
        assertEquals(0, shadowOf(notifications).size());

        screen.pause().stop();
        push.onMessageReceived(message("VPN_OUT_OF_DATA"));
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Out of Data", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle().toString());
        assertEquals(String.valueOf(R.raw.notification_sound), shadowOf(notifications).getNotification(0).sound.getLastPathSegment());
    }

    @Test
    public void sessionCallsNoScreenMakes() throws Exception {
        final VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        final int[] loggedIn = new int[1];
        // Counts login events, and sign-in must fire it exactly once.
        com.engine.core.AccountCallback callback = () -> loggedIn[0]++;
        session.addListener(callback);
        AppTestSupport.signIn();
        assertEquals(1, loggedIn[0]);

        // One check-in a day.
        final Object[] results = new Object[2];
        // The first check-in may succeed or fail, and either result ends its wait. A second
        // check-in on the same day is refused with ALREADY_CHECKED_IN.
        session.checkIn(null, node -> results[0] = node, error -> results[0] = error);
        waitUntil(() -> results[0] != null);
        session.checkIn(null, node -> results[1] = node, error -> results[1] = error);
        waitUntil(() -> results[1] != null);
        assertEquals("ALREADY_CHECKED_IN", ((ApiException) results[1]).getErrorCode());
        // The expected limit is 100 MiB plus 5 MiB: 104857600 + 5242880 = 110100480 bytes.
        assertEquals(100L * 1024 * 1024 + 5 * 1024 * 1024, fetchDataLimit(session));

        // The wait ends when the server copy equals the current Firebase instance token.
        session.refreshGcmToken();
        final String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitUntil(() -> session.getGcmOnServer().equals(token));
    }

    /**
     * Refetches user info, blocking until it returns, then reads dataLimit from the VPNInfo child,
     * defaulting to 0. Fetch errors are ignored.
     */
    private static long fetchDataLimit(VpnManager session) throws Exception {
        final boolean[] done = new boolean[1];
        session.fetchUserInfo(null, node -> done[0] = true, error -> { });
        waitUntil(() -> done[0]);
        return session.getUserInfo().getChild("VPNInfo").getLongAttribute("dataLimit", 0);
    }
}
