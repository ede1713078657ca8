/*
 * Exercises the server chooser on top of an anonymous sign-in. It checks the row texts and ticks,
 * that saving a basic group finishes with RESULT_OK and stores the country, that a premium group
 * alerts a basic user, that reused rows are reset, and that stored user info without VPNInfo still
 * opens. Setup blocks until the list adapter exists, because the groups load asynchronously.
 */
package com.valnotec.vpn;

import static com.valnotec.vpn.AppTestSupport.messageOf;
import static com.valnotec.vpn.AppTestSupport.waitForDialog;
import static com.valnotec.vpn.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.engine.core.XmlNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseServerTest {

    private ChooseServer activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startApi();
        // The chooser reads the stored user info, so a signed-in session must exist before it
        // opens.
        AppTestSupport.signIn();
        activity = Robolectric.buildActivity(ChooseServer.class).setup().get();
        list = activity.findViewById(R.id.serverList);
        waitUntil(() -> list.getAdapter() != null);
    }

    private View row(int position) {
        // Passing null as the convertView always builds a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    private void choose(int position) {
        // The position is reused as the row id, as the chooser only needs the position.
        list.performItemClick(row(position), position, position);
    }

    @Test
    public void listsAutoFirstAndSavesABasicGroup() throws Exception {
        // Auto Select is row 0, followed by the three server groups in the API data.
        assertEquals(4, list.getAdapter().getCount());
        View auto = row(0);
        assertEquals("Auto Select", ((TextView) auto.findViewById(R.id.countryRegion)).getText().toString());
        // With no preferred country saved, the tick sits on Auto Select.
        assertEquals(View.VISIBLE, auto.findViewById(R.id.tick).getVisibility());
        View germany = row(2);
        assertEquals("Germany - Frankfurt", ((TextView) germany.findViewById(R.id.countryRegion)).getText().toString());
        assertEquals("Basic", ((TextView) germany.findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, germany.findViewById(R.id.tick).getVisibility());
        assertEquals("Premium Streaming, P2P", ((TextView) row(3).findViewById(R.id.description)).getText().toString());

        // Germany is a Basic group, so a basic user may pick it: the screen finishes with
        // RESULT_OK and "DE" is saved.
        choose(2);
        waitUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        XmlNode vpnInfo = AVVPNApplication.getApp().getVpnComponent().getUserInfo().getChild("VPNInfo");
        assertEquals("DE", vpnInfo.getStringAttribute("preferredCountry", ""));

        ChooseServer again = Robolectric.buildActivity(ChooseServer.class).setup().get();
        final ListView list2 = again.findViewById(R.id.serverList);
        waitUntil(() -> list2.getAdapter() != null);
        // The new chooser moves the tick to the saved group and clears it from Auto Select.
        assertEquals(View.VISIBLE, list2.getAdapter().getView(2, null, list2).findViewById(R.id.tick).getVisibility());
        assertEquals(View.GONE, list2.getAdapter().getView(0, null, list2).findViewById(R.id.tick).getVisibility());
    }

    @Test
    public void premiumGroupAlertsABasicUser() throws Exception {
        // Row 3 is a premium group: the user sees an alert, the screen stays open and no country
        // is saved.
        choose(3);
        assertEquals("This location requires a premium subscription.", messageOf(waitForDialog()));
        assertFalse(activity.isFinishing());
        assertTrue(AVVPNApplication.getApp().getVpnComponent().getUserInfo().getChild("VPNInfo").getStringAttribute("preferredCountry", "").isEmpty());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnGroup() {
        // Row 0 is handed back as the reused view for row 2, so the tick and flag scale type must
        // be reset, not carried over.
        View recycled = list.getAdapter().getView(2, row(0), list);
        assertEquals(View.GONE, recycled.findViewById(R.id.tick).getVisibility());
        assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) recycled.findViewById(R.id.flag)).getScaleType());
    }

    @Test
    public void opensForUserInfoWithoutVpnInfo() throws Exception {
        // Overwrites the saved user info in the app's shared preferences with a User that has no
        // VPNInfo child.
        RuntimeEnvironment.getApplication().getSharedPreferences("KEYCLIENTSTORAGE", Context.MODE_PRIVATE).edit().putString("userInfo", "<User/>").commit();
        ChooseServer again = Robolectric.buildActivity(ChooseServer.class).setup().get();
        final ListView list2 = again.findViewById(R.id.serverList);
        waitUntil(() -> list2.getAdapter() != null);
        // Without a saved country, Auto Select is ticked.
        assertEquals(View.VISIBLE, list2.getAdapter().getView(0, null, list2).findViewById(R.id.tick).getVisibility());
    }
}
