/*
 * Checks the engine pieces apart from the screens. It covers XmlNode parsing and lookups,
 * AccountSession.parseResponse unwrapping, and DataUsage sums. It also checks that DataBus
 * delivers to listeners, that passwords stay out of request URLs against the API server, and that
 * the session follows the app moving between foreground and background.
 */
package com.engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.valnotec.vpn.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;

import com.valnotec.vpn.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Test
    public void xmlNodeParsesAndSerializes() throws Exception {
        // Each attribute tests a fallback. "null" for credits gives the default, 5000000000 is too
        // large for an int but reads as a long, and "1" reads as true.
        XmlNode node = new XmlNode("<User userId=\"7\" credits=\"null\" big=\"5000000000\" on=\"1\"><VPNInfo serviceClass=\"12\"/>hello</User>");
        assertEquals("User", node.getTag());
        assertEquals("hello", node.getText());
        assertEquals(7, node.getIntAttribute("userId", 0));
        assertEquals(3, node.getIntAttribute("credits", 3));
        assertEquals(4, node.getIntAttribute("big", 4));
        assertEquals(5000000000L, node.getLongAttribute("big", 0));
        assertEquals("x", node.getStringAttribute("missing", "x"));
        assertTrue(node.getBooleanAttribute("on", false));
        assertEquals(12, node.getChild("VPNInfo").getIntAttribute("serviceClass", 0));
        // Text content does not count as a child, so the only child is at index 0.
        assertNull(node.getChild(1));

        // Serialising and parsing again keeps both the nested attribute and the text.
        XmlNode copy = new XmlNode(node.toXmlString());
        assertEquals("12", copy.getChild(0).getStringAttribute("serviceClass", ""));
        assertEquals("hello", copy.getText());
    }

    @Test
    public void xmlNodeRejectsBrokenXml() {
        try {
            // An unclosed tag fails with an ApiException coded XML_PARSE_ERROR, not a parser
            // exception.
            new XmlNode("<User>");
            fail();
        } catch (AccountSession.ApiException e) {
            assertEquals("XML_PARSE_ERROR", e.getErrorCode());
        }
    }

    @Test
    public void findChildMatchesTagAndAttribute() throws Exception {
        // The Other element carries rewardType 3 but has the wrong tag and must be skipped. The
        // last Reward has no rewardType at all.
        XmlNode rewards = new XmlNode("<Rewards><Reward rewardType=\"1\"/><Other rewardType=\"3\"/><Reward rewardType=\"3\" data=\"9\"/><Reward/></Rewards>");
        assertEquals("9", rewards.findChild("Reward", "rewardType", "3").getStringAttribute("data", ""));
        // A null value matches the Reward that lacks the attribute, the child at index 3.
        assertSame(rewards.getChild(3), rewards.findChild("Reward", "rewardType", null));
        assertNull(rewards.findChild("Reward", "rewardType", "2"));
    }

    @Test
    public void parseResponseUnwrapsOrThrows() throws Exception {
        AccountSession session = new AccountSession() {
            @Override
            public void handleError(Context cx, String errorCode, ApiException error, Runnable callback) {
            }
        };
        // A Response with exactly one child unwraps to that child. With two children or none, the
        // Response node itself comes back.
        assertEquals("User", session.parseResponse(new XmlNode("<Response><User/></Response>")).getTag());
        assertEquals(2, session.parseResponse(new XmlNode("<Response><A/><B/></Response>")).getChildCount());
        assertEquals("Response", session.parseResponse(new XmlNode("<Response/>")).getTag());
        try {
            // An Error child turns into an ApiException whose code is its name attribute and whose
            // message is its text.
            session.parseResponse(new XmlNode("<Response><Error name=\"INVALID_TOKEN\">Token expired</Error></Response>"));
            fail();
        } catch (AccountSession.ApiException e) {
            assertEquals("INVALID_TOKEN", e.getErrorCode());
            assertEquals("Token expired", e.getMessage());
        }
        try {
            // A root that is not Response is refused with the code "Invalid response".
            session.parseResponse(new XmlNode("<Html/>"));
            fail();
        } catch (AccountSession.ApiException e) {
            assertEquals("Invalid response", e.getErrorCode());
        }
    }

    @Test
    public void dataUsageCountsMegabytesAgainstTheLimit() {
        Context context = RuntimeEnvironment.getApplication();
        // The limit is 104857600 bytes, or 100 MiB. Usage of 10 up and 20 down counts as
        // megabytes, so 100 - 30 = 70 MiB, which is 73400320 bytes.
        DataUsage usage = new DataUsage(104857600, context);
        usage.updateUsage(10, 20);
        assertEquals(73400320, usage.getDataLeft(), 0);
        assertEquals(Formatter.formatFileSize(context, 73400320), usage.formatUsage(DataUsage.UsageType.DATALEFT));
        assertEquals(Formatter.formatFileSize(context, 20971520), usage.formatUsage(DataUsage.UsageType.DOWNLOAD));
        assertEquals(Formatter.formatFileSize(context, 10485760), usage.formatUsage(DataUsage.UsageType.UPLOAD));

        // After deductPeriodUsage the data left rises by 5242880 bytes, to 75 MiB. Reporting the
        // same 10 and 20 again leaves it unchanged.
        usage.deductPeriodUsage();
        assertEquals(73400320 + 5242880, usage.getDataLeft(), 0);
        usage.updateUsage(10, 20);
        assertEquals(73400320 + 5242880, usage.getDataLeft(), 0);
    }

    @Test
    public void dataBusDeliversToRegisteredListeners() {
        DataBus.Broadcaster bus = new DataBus.Broadcaster();
        final List<String> seen = new ArrayList<>();
        DataBus.Listener listener = (name, data) -> seen.add(name + "=" + data);
        // Published before any listener exists, yet it still appears in the expected output. So
        // the bus hands the latest value to a listener when it registers.
        bus.publish("userInfo", "a");
        bus.addListener("userInfo", listener);
        bus.publish("userInfo", "b");
        // A different topic name never reaches the "userInfo" listener.
        bus.publish("other", "c");
        assertEquals("[userInfo=a, userInfo=b]", seen.toString());
    }

    @Test
    public void passwordsTravelInTheBodyNotTheAddress() throws Exception {
        AppTestSupport.startApi();
        final List<String> urls = new ArrayList<>();
        // Every finished request URL is recorded, so signup, the password change and the later
        // login can all be checked.
        BaseApplication.getInstance().getComponent().requestQueue.addRequestFinishedListener(request -> urls.add(request.getUrl()));
        String name = "body-" + UUID.randomUUID();
        AccountSession session = AppTestSupport.signUp(name, "first-secret");
        final boolean[] done = new boolean[2];
        session.updateUserSetting(null, "password", "second-secret", node -> done[0] = true, error -> fail(error.getMessage()));
        waitUntil(() -> done[0]);
        session.logout();
        session = BaseApplication.getInstance().getComponent();
        // The listener is added again on the session fetched after logout, so that session's
        // requests are recorded too.
        session.requestQueue.addRequestFinishedListener(request -> urls.add(request.getUrl()));
        session.registerWithPassword(null, name, "second-secret", node -> done[1] = true, error -> fail(error.getMessage()));
        waitUntil(() -> done[1]);
        // At least three requests must have been seen, and neither password text may appear in any
        // URL.
        assertTrue(urls.toString(), urls.size() >= 3 && !urls.toString().contains("secret"));
    }

    /** An app whose session records when the app comes to the foreground and goes to the background. */
    public static class RecordingApp extends BaseApplication {
        final List<String> calls = new ArrayList<>();

        @Override
        protected AccountSession createComponent() {
            return new AccountSession() {
                @Override
                public void handleError(Context cx, String errorCode, ApiException error, Runnable callback) {
                }

                @Override
                public void onStart() {
                    calls.add("foreground");
                }

                @Override
                public void onStop() {
                    calls.add("background");
                }
            };
        }
    }

    @Test
    @Config(application = RecordingApp.class)
    public void sessionStartsInTheForegroundAndStopsInTheBackground() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // A second activity starting and stopping while the first is still up must not add any
        // call. Only the app as a whole entering and leaving the foreground counts.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        first.pause().stop();
        assertEquals("[foreground, background]", ((RecordingApp) RuntimeEnvironment.getApplication()).calls.toString());
    }
}
