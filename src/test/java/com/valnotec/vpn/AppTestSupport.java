/*
 * Test helpers shared by the Robolectric suites. startApi brings up the local API server. signIn
 * and signUp drive real registrations and block on waitUntil. The dialog and activity helpers wait
 * the same way, because the app answers on the main looper only after network calls finish.
 */
package com.valnotec.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.valnotec.stub.ApiStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;

/**
 * Starts the API stand-in once for the test JVM, on the port the build reserved for it, and waits
 * for the app's asynchronous answers on the main looper.
 */
public class AppTestSupport {

    public static void startApi() throws Exception {
        try {
            // The port comes from the api.port system property. A BindException means the port is
            // already held, and that is taken as the server having been started by an earlier
            // test.
            ApiStandIn.start(Integer.getInteger("api.port"), new File("stubs/api-data.xml"));
        } catch (BindException alreadyStarted) {
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each wait is limited to ten seconds from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs callbacks posted to the main looper, which is where network answers are
            // delivered. The short sleep gives background threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs anything posted after the condition turned true, before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers this device anonymously, as the first start does, and waits until it is in. */
    public static VpnManager signIn() throws Exception {
        final VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        final boolean[] done = new boolean[1];
        // Anonymous registration only starts after fetchAdvertisingId calls back.
        session.fetchAdvertisingId(new Runnable() {
            @Override
            public void run() {
                session.registerAnonymously(null, node -> done[0] = true, error -> fail(error.getMessage()));
            }
        });
        waitUntil(() -> done[0]);
        return session;
    }

    /** Signs up a new account with this name and password, and waits until it is in. */
    public static VpnManager signUp(String userName, String password) throws Exception {
        final VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        final boolean[] done = new boolean[1];
        session.registerWithCredentials(null, userName, password, node -> done[0] = true, error -> fail(error.getMessage()));
        waitUntil(() -> done[0]);
        return session;
    }

    /** Binds the app's VPN service for its intent, as the system would, and returns it. */
    public static AVVpnService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        AVVpnService service = Robolectric.buildService(AVVpnService.class).create().get();
        Intent intent = new Intent(app, AVVpnService.class);
        // Tells Robolectric which binder to hand out for this intent, so a later bindService
        // reaches this service's onBind result.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AVVpnService.class), service.onBind(intent));
        return service;
    }

    /** Waits for the next dialog the app shows. */
    public static AlertDialog waitForDialog() throws Exception {
        // The dialog must also be showing, so one already dismissed does not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the button's handler and anything it posts run before the
        // test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, and takes it. */
    public static Intent nextStarted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The peek leaves the intent queued, and getNextStartedActivity then removes it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }
}
