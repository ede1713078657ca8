package com.valnotec.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valnotec.vpn.AVVpnService;
import com.valnotec.vpn.MainActivity;
import com.valnotec.vpn.R;
import com.valnotec.vpn.SignupOrLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The host that starts the app here (the README's start command): the API stand-in, the store
 * and VPN service bindings a device would give, then the launcher activity on Robolectric, which
 * registers this device and opens the main screen; it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        ApiStandIn.start(Integer.getInteger("api.port"), new File("stubs/api-data.xml"));
        Application app = RuntimeEnvironment.getApplication();
        new StoreStandIn().install(app);
        AVVpnService service = Robolectric.buildService(AVVpnService.class).create().get();
        Intent serviceIntent = new Intent(app, AVVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, new ComponentName(app, AVVpnService.class), service.onBind(serviceIntent));

        Robolectric.buildActivity(SignupOrLoginActivity.class).setup();
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            throw new AssertionError("the main screen did not open: " + next);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main screen");
        System.out.println("  status:   " + ((TextView) main.findViewById(R.id.status)).getText());
        System.out.println("  " + ((TextView) main.findViewById(R.id.plan)).getText());
        System.out.println("  " + ((TextView) main.findViewById(R.id.locationButton)).getText());
        System.out.println("  " + ((TextView) main.findViewById(R.id.dataUsage)).getText());
    }
}
