package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.messageOf;
import static com.valnotec.vpn.AppTestSupport.nextStarted;
import static com.valnotec.vpn.AppTestSupport.waitForDialog;
import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.valnotec.stub.ApiStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    private Application app;
    private VpnManager session;
    private AVVpnService service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApi();
        app = RuntimeEnvironment.getApplication();
        service = AppTestSupport.bindVpnService();
        ReviewManagerTest.resetReviewManager();
    }

    private void openMain() throws Exception {
        session = AppTestSupport.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void waitForText(final int id, final String text) throws Exception {
        waitUntil(() -> text(id).equals(text));
    }

    /** Taps connect, allows the VPN on the consent screen, and starts the service as the system would. */
    private int connect() throws Exception {
        main.findViewById(R.id.connectButton).performClick();
        Intent consent = nextStarted();
        shadowOf(app).clearStartedServices();
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AVVpnService.class.getName(), start.getComponent().getClassName());
        return service.onStartCommand(start, 0, 1);
    }

    private void choose(String country, String region) throws Exception {
        final boolean[] done = new boolean[1];
        session.updateUserVpnInfo(null, country, region, 0, node -> done[0] = true, error -> { });
        waitUntil(() -> done[0]);
    }

    @Test
    public void connectShowsRunningThenTheServerAndDataLines() throws Exception {
        openMain();
        assertEquals("Disconnected", text(R.id.status));
        assertEquals("Plan: Basic", text(R.id.plan));
        assertEquals("Location: Auto Select", text(R.id.locationButton));

        assertEquals(Service.START_REDELIVER_INTENT, connect());
        waitForText(R.id.status, "Connected");
        waitForText(R.id.ipAddress, "IP: 127.0.0.11");
        assertTrue(text(R.id.dataUsage).startsWith("Data left: "));
        assertEquals("Disconnect", text(R.id.connectButton));
    }

    @Test
    public void disconnectStopsTheService() throws Exception {
        openMain();
        connect();
        waitForText(R.id.status, "Connected");
        main.findViewById(R.id.connectButton).performClick();
        waitForText(R.id.status, "Disconnected");
        assertEquals(AVVpnService.VPN_STATUS_STOPPED, statusSeenByNewClient());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void newLocationWhileConnectedRestarts() throws Exception {
        openMain();
        connect();
        waitForText(R.id.ipAddress, "IP: 127.0.0.11");

        main.findViewById(R.id.locationButton).performClick();
        Intent chooser = nextStarted();
        assertEquals(ChooseServer.class.getName(), chooser.getComponent().getClassName());
        choose("DE", "Frankfurt");
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        waitForText(R.id.ipAddress, "IP: 127.0.0.21");
        waitForText(R.id.status, "Connected");
    }

    @Test
    public void networkChangeReconnectsUntilDisconnect() throws Exception {
        openMain();
        connect();
        waitForText(R.id.ipAddress, "IP: 127.0.0.11");
        choose("DE", "Frankfurt");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForText(R.id.ipAddress, "IP: 127.0.0.21");
        waitForText(R.id.status, "Connected");

        main.findViewById(R.id.connectButton).performClick();
        waitForText(R.id.status, "Disconnected");
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void connectWithoutANetworkRetriesEveryTwoSeconds() throws Exception {
        openMain();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        final ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            network.setActiveNetworkInfo(online);
        }).start();
        long start = System.currentTimeMillis();
        connect();
        assertTrue(System.currentTimeMillis() - start >= 2000);
        waitForText(R.id.status, "Connected");
    }

    @Test
    public void outOfDataStopsAndAlerts() throws Exception {
        openMain();
        ApiStandIn.running.setDataLeft(session.getUserId(), 0);
        connect();
        assertEquals("You are out of data, please subscribe to AI VPN Premium to have unlimited data.", messageOf(waitForDialog()));
        assertEquals("Disconnected", text(R.id.status));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void checkInAddsDataOncePerDay() throws Exception {
        openMain();
        main.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> text(R.id.dataUsage).startsWith("Data left: 110 MB"));
        main.findViewById(R.id.checkInButton).performClick();
        waitUntil(() -> "You have already checked in today.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(R.id.dataUsage).startsWith("Data left: 110 MB"));
    }

    @Test
    public void serviceStopsWithoutCredentials() {
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(app, AVVpnService.class), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void serviceStopsOnAnAnswerWithNoServer() throws Exception {
        openMain();
        choose("FR", "Paris");
        connect();
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        waitForText(R.id.status, "Disconnected");
    }

    /** A second client registering gets the current status at once. */
    private int statusSeenByNewClient() {
        final List<Integer> statuses = new ArrayList<>();
        Message register = Message.obtain(null, AVVpnService.REGISTER_CALLBACK);
        register.replyTo = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                statuses.add(msg.arg1);
            }
        });
        try {
            new Messenger(service.onBind(null)).send(register);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, statuses.size());
        return statuses.get(0);
    }

    @Test
    public void secondClientGetsTheRunningStatus() throws Exception {
        openMain();
        connect();
        waitForText(R.id.status, "Connected");
        assertEquals(AVVpnService.VPN_STATUS_RUNNING, statusSeenByNewClient());
    }
}
