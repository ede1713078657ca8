package com.valnotec.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.engine.core.AccountSession.ApiException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest {

    private VpnManager manager;
    private SharedPreferences preferences;
    private final int[] runs = new int[1];
    private final Runnable counter = () -> runs[0]++;

    @Before
    public void setUp() {
        manager = AVVPNApplication.getApp().getVpnComponent();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("KEYCLIENTSTORAGE", Context.MODE_PRIVATE);
    }

    private boolean premiumWith(String userInfo) {
        preferences.edit().putString("userInfo", userInfo).commit();
        return manager.setLoggedOut();
    }

    @Test
    public void premiumOnlyAboveServiceClassTen() {
        assertFalse(manager.setLoggedOut());
        assertFalse(premiumWith("<User/>"));
        assertFalse(premiumWith("<User><VPNInfo/></User>"));
        assertFalse(premiumWith("<User><VPNInfo serviceClass=\"10\"/></User>"));
        assertTrue(premiumWith("<User><VPNInfo serviceClass=\"11\"/></User>"));
    }

    private void handle(String code) {
        manager.handleError(RuntimeEnvironment.getApplication(), null, new ApiException(code, "Server says no"), counter);
    }

    @Test
    public void handleErrorToastsAndRunsTheCallback() {
        manager.handleError(RuntimeEnvironment.getApplication(), null, null, counter);
        assertEquals(1, runs[0]);
        assertNull(ShadowToast.getLatestToast());

        handle("INVALID_TOKEN");
        assertEquals("Your token is no longer valid. Please logout and login again.", ShadowToast.getTextOfLatestToast());
        handle("INVALID_AUTH");
        assertEquals("Invalid authentication code", ShadowToast.getTextOfLatestToast());
        handle("SOMETHING_ELSE");
        assertEquals("Server says no", ShadowToast.getTextOfLatestToast());
        assertEquals(4, runs[0]);

        handle("TOO_MANY_AUTHS");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.try_again_later), ShadowToast.getTextOfLatestToast());
        assertTrue(preferences.getLong("KEYLASTREGISTRATIONFAILEDTIME", 0) > 0);
        assertEquals(5, runs[0]);

        // A network error is only shown: the caller's callback does not run.
        handle("CONNECTION_ERROR");
        assertEquals("Network error, please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, runs[0]);
    }

    @Test
    public void loginRunsTheSessionsLoginHook() {
        assertFalse(manager.isUnlockFree());
        preferences.edit().putString("token", "t").putString("userId", "1").commit();
        manager.onLoggedIn();
        assertTrue(manager.isUnlockFree());
    }
}
