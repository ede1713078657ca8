package com.valnotec.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.engine.core.BaseApplication;
import com.valnotec.stub.ApiStandIn;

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
            ApiStandIn.start(Integer.getInteger("api.port"), new File("stubs/api-data.xml"));
        } catch (BindException alreadyStarted) {
        }
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers this device anonymously, as the first start does, and waits until it is in. */
    public static VpnManager signIn() throws Exception {
        final VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        final boolean[] done = new boolean[1];
        session.fetchAdvertisingId(new Runnable() {
            @Override
            public void run() {
                session.registerAnonymously(null, node -> done[0] = true, error -> fail(error.getMessage()));
            }
        });
        waitUntil(() -> done[0]);
        return session;
    }

    static BaseApplication app() {
        return BaseApplication.getInstance();
    }
}
