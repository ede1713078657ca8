package com.valnotec.vpn;

import static org.junit.Assert.assertEquals;

import com.engine.core.XmlNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {

    @Test
    public void catalogueSortsTrialsFirstThenShorterPlans() throws Exception {
        SubscriptionManager.loadSubscriptions(new XmlNode("<Response>"
                + "<Product isSubscription=\"true\" productId=\"yearly\" metadata=\"39.99\" durationUnit=\"2\" duration=\"1\"/>"
                + "<Product isSubscription=\"false\" productId=\"data\" metadata=\"0.99\"/>"
                + "<Product isSubscription=\"true\" productId=\"monthly\" metadata=\"4.99\" durationUnit=\"0\" duration=\"1\"/>"
                + "<Product isSubscription=\"true\" productId=\"weekly\" metadata=\"1.99\" durationUnit=\"1\" duration=\"7\"/>"
                + "<Product isSubscription=\"true\" productId=\"trial\" metadata=\"4.99\" durationUnit=\"0\" duration=\"1\" freeTrialType=\"2\"/>"
                + "</Response>"));

        List<String> shown = new ArrayList<>();
        for (SubscriptionManager.Subscription s : SubscriptionManager.subscriptions) {
            shown.add(s.productId + ": " + s.getTitle() + " " + s.getPriceText());
        }
        assertEquals("[trial: 7-Day free trial 7-Day free trial,"
                + " weekly: Weekly VPN Subscription $1.99/Week,"
                + " monthly: Monthly VPN Subscription $4.99/Month,"
                + " yearly: Yearly VPN Subscription $39.99/Year]", shown.toString());
    }
}
