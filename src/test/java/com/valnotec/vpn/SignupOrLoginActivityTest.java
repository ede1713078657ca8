package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignupOrLoginActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApi();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent nextStarted() throws Exception {
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstStartRegistersAnonymouslyAndOpensMain() throws Exception {
        Robolectric.buildActivity(SignupOrLoginActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        VpnManager session = AVVPNApplication.getApp().getVpnComponent();
        assertNotNull(session.getUniqueId());
        String userId = session.getUserId();
        assertNotNull(userId);

        // A new process on the same device gets the same account.
        AVVPNApplication.getApp().refreshComponent();
        Robolectric.buildActivity(SignupOrLoginActivity.class).setup();
        nextStarted();
        assertEquals(userId, AVVPNApplication.getApp().getVpnComponent().getUserId());
    }
}
