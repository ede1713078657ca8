/*
 * Picks a VPN subscription to offer through the Play in-app billing service and reports its store
 * price, or an integer error code, to a PurchaseListener. bindAndQueryPurchases binds the service.
 * Once connected, it fetches server products and fills the static sorted list. It then submits
 * each Play purchase as a receipt through consumePurchases, refreshes user info and picks the
 * first product the user lacks. fetchPriceAndReport re-checks that choice, queries its SKU details
 * and calls onPurchased. One BillingState per call carries the service, connection and chosen node
 * across these asynchronous callbacks, and each error path after connecting calls unbindBilling
 * before notifying the listener.
 */
package com.valnotec.vpn;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;
import com.engine.core.AccountSession.ApiException;
import com.android.volley.Response;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static; the only per-call state is the BillingState passed through the
 * callbacks.
 */
public class SubscriptionManager {

    /**
     * onPurchased receives the chosen productId, its durationUnit attribute, the price from Play
     * SKU details and the node's metadata attribute as originalPrice. onError receives 1001 when
     * no offerable product remains, 1003, 1004, or 1005 when the user already holds the chosen
     * subscriptionId.
     */
    public interface PurchaseListener {
        /**
         * Called with the subscription to offer and its price.
         */
        void onPurchased(String productId, int durationUnit, String purchasePrice,
                         String originalPrice);

        /**
         * Called when an error occurs.
         */
        void onError(int errorCode);
    }

    public static boolean initialized = false;

    /**
     * Reported after a server error, a RemoteException, a non-zero billing RESPONSE_CODE or a JSON
     * parse error.
     */
    public static int RESULT_SERVICE_ERROR = 1003;
    /**
     * Reported when bindService returns false and also when SKU details come back with an empty
     * DETAILS_LIST; the bind-failure path calls no unbindBilling.
     */
    public static int RESULT_BIND_FAILED = 1004;

    /**
     * Ordinals are the integer durationUnit attribute and index both durationDays and unitNames,
     * so the order must stay aligned with both.
     */
    public enum DurationUnit {
        MONTH, DAY, YEAR, HOUR, MINUTE
    }

    /**
     * Ordinals match the integer freeTrialType attribute and key freeTrialNames; NONE (0) means no
     * trial.
     */
    public enum FreeTrialType {
        NONE, THREE_DAY, SEVEN_DAY, MONTH
    }

    /**
     * Shared by the connection callbacks and the nested response listeners of one
     * bindAndQueryPurchases run.
     */
    static class BillingState {
        /**
         * Set in onServiceConnected and nulled on disconnect or binding death; unbindBilling only
         * unbinds while this is non-null.
         */
        public IInAppBillingService billingService;
        public ServiceConnection connection;
        /**
         * The product node chosen to offer; fetchPriceAndReport also writes a price attribute into
         * it.
         */
        public XmlNode subscriptionDetails;
    }

    /**
     * Days per DurationUnit ordinal: MONTH 30, DAY 1, YEAR 365; HOUR and MINUTE hold negative
     * values, so with a positive duration their totalDays are negative and sort ahead of day-based
     * plans of the same trial type.
     */
    private static int[] durationDays = {30, 1, 365, -1, -2};

    /**
     * Keyed by DurationUnit ordinal; getTitle appends "ly", so YEAR yields "Yearly".
     */
    static Map unitNames = new HashMap<Integer, String>() {{
        put(DurationUnit.MONTH.ordinal(), "Month");
        put(DurationUnit.DAY.ordinal(), "Day");
        put(DurationUnit.YEAR.ordinal(), "Year");
        put(DurationUnit.HOUR.ordinal(), "Hour");
        put(DurationUnit.MINUTE.ordinal(), "Minute");
    }};

    /**
     * NONE's empty string is never read by getTitle or getPriceText, since both handle NONE before
     * consulting this map.
     */
    static Map freeTrialNames = new HashMap<Integer, String>() {{
        put(FreeTrialType.NONE.ordinal(), "");
        put(FreeTrialType.THREE_DAY.ordinal(), "3-Day free trial");
        put(FreeTrialType.SEVEN_DAY.ordinal(), "7-Day free trial");
        put(FreeTrialType.MONTH.ordinal(), "1-Month free trial");
    }};

    /**
     * Replaced wholesale by each loadSubscriptions call; null until the first call.
     */
    public static ArrayList<Subscription> subscriptions;

    /**
     * compareTo and compare apply the same order: higher freeTrialType first, then fewer
     * totalDays.
     */
    static class Subscription implements Comparable, Comparator {

        String productId;
        String metadata;
        String subscriptionId;
        int productLevel;
        int durationUnit;
        int duration;
        int freeTrialType;
        /**
         * Derived in the constructor as durationDays[durationUnit] * duration, e.g. YEAR with
         * duration 2 gives 730.
         */
        int totalDays;

        /**
         * True for any non-zero trial type, including values outside FreeTrialType.
         */
        public Boolean hasFreeTrial() {
            return freeTrialType != 0;
        }

        /**
         * The unit alone, without the duration: a 3-month plan still yields "Month".
         */
        public String getUnitName() {
            return unitNames.get(durationUnit).toString();
        }

        /**
         * Trial plans take their title from freeTrialNames; otherwise a 7-day total becomes
         * "Weekly" and anything else is the unit name plus "ly", so MONTH with duration 3 (90
         * days) is still "Monthly VPN Subscription".
         */
        public String getTitle() {
            if (freeTrialType == FreeTrialType.NONE.ordinal()) {
                if (totalDays == 7) {
                    return "Weekly VPN Subscription";
                }

                return unitNames.get(durationUnit).toString() + "ly VPN Subscription";
            }

            return freeTrialNames.get(freeTrialType).toString();
        }

        /**
         * Shows metadata as a dollar amount per unit, e.g. metadata "9.99" on MONTH gives
         * "$9.99/Month"; DAY with duration 7 gives "/Week", and trial plans reuse the trial title
         * instead of a price.
         */
        public String getPriceText() {
            if (freeTrialType == FreeTrialType.NONE.ordinal()) {
                if (totalDays == 7) {
                    return "$" + metadata + "/Week";
                }

                return "$" + metadata + "/" + unitNames.get(durationUnit);
            }

            return freeTrialNames.get(freeTrialType).toString();
        }

        public Subscription(
                String productId,
                String metadata,
                String subscriptionId,
                int productLevel,
                int durationUnit,
                int duration,
                int freeTrialType
        ) {
            super();

            this.productId = productId;
            this.metadata = metadata;
            this.subscriptionId = subscriptionId;
            this.productLevel = productLevel;
            this.durationUnit = durationUnit;
            this.duration = duration;
            this.freeTrialType = freeTrialType;

            // durationUnit indexes the array directly, so a value outside 0 to 4 throws
            // ArrayIndexOutOfBoundsException here.
            totalDays = durationDays[durationUnit] * duration;
        }

        /**
         * Compares s2's trial type against s1's for descending order, then totalDays ascending: a
         * SEVEN_DAY plan precedes a THREE_DAY plan, and without trials a 30-day plan precedes a
         * 365-day plan.
         */
        public int compareSubscriptions(Subscription s1, Subscription s2) {
            int compare = Integer.valueOf(s2.freeTrialType).compareTo(s1.freeTrialType);

            if (compare != 0) {
                return compare;
            }

            return Integer.valueOf(s1.totalDays).compareTo(s2.totalDays);
        }

        /**
         * Same ordering as compareSubscriptions with this as the first argument; a
         * non-Subscription argument throws ClassCastException.
         */
        public int compareTo(Object s) {
            int compare = Integer.valueOf(((Subscription) s).freeTrialType).compareTo(this.freeTrialType);

            if (compare != 0) {
                return compare;
            }

            return Integer.valueOf(this.totalDays).compareTo(((Subscription) s).totalDays);
        }

        public int compare(Object s1, Object s2) {
            return compareSubscriptions((Subscription) s1, (Subscription) s2);
        }
    }

    /**
     * Takes every child with isSubscription true, number extenders included; missing attributes
     * default to an empty string or 0, and an empty response leaves an empty list.
     */
    public static void loadSubscriptions(XmlNode response) {
        subscriptions = new ArrayList<Subscription>();

        for (int n = 0; n < response.getChildCount(); n++) {
            boolean isSubscription = response.getChild(n).getBooleanAttribute("isSubscription", false);

            if (isSubscription) {
                String productId = response.getChild(n).getStringAttribute("productId", "");
                String metadata = response.getChild(n).getStringAttribute("metadata", "");
                String subscriptionId = response.getChild(n).getStringAttribute("subscriptionId", "");
                int productLevel = response.getChild(n).getIntAttribute("productLevel", 0);
                int durationUnit = response.getChild(n).getIntAttribute("durationUnit", 0);
                int duration = response.getChild(n).getIntAttribute("duration", 0);
                int freeTrialType = response.getChild(n).getIntAttribute("freeTrialType", 0);

                // Inserting at the front reverses document order; as Collections.sort is stable,
                // children with equal trial type and totalDays end with later ones first.
                subscriptions.add(0, new Subscription(productId, metadata, subscriptionId, productLevel, durationUnit, duration, freeTrialType));
            }

            // Runs once per child, skipped ones included, so the list is sorted after each step;
            // the final order matches a single sort at the end.
            Collections.sort(subscriptions);
        }
    }

    /**
     * Returns right after bindService; all outcomes reach the listener asynchronously from the
     * connection callbacks.
     */
    public static void bindAndQueryPurchases(final Activity activity, final PurchaseListener listener) {
        // Each call gets its own binding and chosen node, while the static subscriptions list is
        // shared between calls.
        final BillingState billingState = new BillingState();

        billingState.connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Converts the binder into the billing interface used for getPurchases and
                // getSkuDetails.
                billingState.billingService = IInAppBillingService.Stub.asInterface(service);

                // run() is invoked directly, so this work runs synchronously on the thread that
                // delivers onServiceConnected, not on a new thread.
                new Runnable() {
                    public void run() {
                        if (billingState.billingService != null) {
                            // The first listener receives the product list; the second receives
                            // any ApiException, which ends the flow with RESULT_SERVICE_ERROR.
                            BaseApplication.getInstance().getComponent().getAvailableProducts(activity, true, null, new Response.Listener<XmlNode>() {
                                public void onResponse(XmlNode response) {
                                    // No subscriptions available
                                    if (response.getChildCount() == 0) {
                                        unbindBilling(activity, billingState);

                                        listener.onError(1001);

                                        return;
                                    }

                                    ArrayList<String> productIds = new ArrayList<String>();

                                    // Fills the static sorted list as a side effect; the offer
                                    // below is picked from subscriptionNodes in response order,
                                    // not from that list.
                                    loadSubscriptions(response);

                                    // Subscription nodes without extendsNumber, in response order;
                                    // index 0 is the offer when the user has no Subscriptions
                                    // node.
                                    final ArrayList<XmlNode> subscriptionNodes = new ArrayList<XmlNode>();

                                    // Load the subscriptions
                                    for (int n = 0; n < response.getChildCount(); n++) {
                                        boolean isSubscription = response.getChild(n).getBooleanAttribute("isSubscription", false);

                                        if (isSubscription) {
                                            boolean extendsNumber = response.getChild(n).getBooleanAttribute("extendsNumber", false);

                                            // Skip number extenders
                                            if (!extendsNumber) {
                                                productIds.add(response.getChild(n).getStringAttribute("productId", ""));
                                                subscriptionNodes.add(response.getChild(n));
                                            }
                                        }
                                    }

                                    // A non-empty response can still leave nothing here, e.g. only
                                    // non-subscriptions or only number extenders, which also
                                    // yields 1001.
                                    if (subscriptionNodes.size() == 0) {
                                        unbindBilling(activity, billingState);

                                        listener.onError(1001);

                                        return;
                                    }

                                    try {
                                        String accountId;
                                        accountId = AVVPNApplication.getApp().getVpnComponent().getCountryCode().getAppPackage();
                                        // Billing API version 3 query for owned "subs" purchases;
                                        // the null continuation token requests the first page, and
                                        // the second argument is the package string read from the
                                        // country code component.
                                        Bundle bundle = billingState.billingService.getPurchases(3, accountId, "subs", null);

                                        // 0 is the billing API's OK code; any other value ends the
                                        // flow with RESULT_SERVICE_ERROR.
                                        int response_code = bundle.getInt("RESPONSE_CODE");

                                        if (response_code != 0) {
                                            unbindBilling(activity, billingState);

                                            listener.onError(RESULT_SERVICE_ERROR);

                                            return;
                                        } else {
                                            // Parallel lists: the signature at an index belongs to
                                            // the purchase JSON at the same index, which
                                            // consumePurchases relies on.
                                            ArrayList<String> response_list = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                            ArrayList<String> signature_list = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                                            // Receipts are all submitted before the user info
                                            // refresh, so the refreshed info reflects purchases
                                            // already held in Play.
                                            consumePurchases(activity, 0, response_list, signature_list, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Refresh the user info after the purchases have been submitted
                                                    BaseApplication.getInstance().getComponent().fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                                                        @Override
                                                        public void onResponse(XmlNode response) {
                                                            // Reads the refreshed user info from the component
                                                            // rather than from the response passed to this
                                                            // listener.
                                                            XmlNode userSubscriptions = BaseApplication.getInstance().getComponent().getUserInfo().getChild("Subscriptions");

                                                            if (userSubscriptions != null) {
                                                                // Find the first subscription the user doesn't have
                                                                for (int n = 0; n < subscriptionNodes.size(); n++) {
                                                                    XmlNode nowNode = subscriptionNodes.get(n);

                                                                    // Subscription matches, skip it
                                                                    boolean matches = false;

                                                                    for (int u = 0; u < userSubscriptions.getChildCount(); u++) {
                                                                        XmlNode userNode = userSubscriptions.getChild(u);
                                                                        String userSubscriptionId = userNode.getStringAttribute("subscriptionId", "");
                                                                        String nowProductId = nowNode.getStringAttribute("productId", "");

                                                                        // A product counts as owned when a user entry's
                                                                        // subscriptionId equals the product's productId;
                                                                        // fetchPriceAndReport later compares against the
                                                                        // product's subscriptionId attribute instead.
                                                                        if (userSubscriptionId.equals(nowProductId)) {
                                                                            matches = true;

                                                                            break;
                                                                        }
                                                                    }

                                                                    if (!matches) {
                                                                        // The first unowned node in response order wins,
                                                                        // e.g. nodes A, B, C with A owned selects B.
                                                                        billingState.subscriptionDetails = nowNode;

                                                                        break;
                                                                    }
                                                                }
                                                            } else {
                                                                // If they have none, give them the top one
                                                                billingState.subscriptionDetails = subscriptionNodes.get(0);
                                                            }

                                                            if (billingState.subscriptionDetails != null) {
                                                                fetchPriceAndReport(activity, billingState, listener);
                                                            } else {
                                                                // Means they have all the subscriptions
                                                                unbindBilling(activity, billingState);

                                                                listener.onError(1001);
                                                            }
                                                        }
                                                    }, new Response.Listener<ApiException>() {
                                                        @Override
                                                        public void onResponse(ApiException error) {
                                                            // Ends with RESULT_SERVICE_ERROR even though the
                                                            // receipts have already been submitted.
                                                            unbindBilling(activity, billingState);

                                                            listener.onError(RESULT_SERVICE_ERROR);
                                                        }
                                                    });

                                                }
                                            });
                                        }
                                    } catch (RemoteException e) {
                                        // Thrown when the remote getPurchases call fails.
                                        unbindBilling(activity, billingState);

                                        listener.onError(RESULT_SERVICE_ERROR);

                                        return;
                                    }
                                }}, new Response.Listener<ApiException>() {
                                public void onResponse(ApiException error) {
                                    unbindBilling(activity, billingState);

                                    listener.onError(RESULT_SERVICE_ERROR);

                                    return;
                                }
                            });
                        }
                    }
                    }.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Nulling the service makes later unbindBilling calls skip unbindService.
                billingState.billingService = null;
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Same effect on this state as a disconnect.
                billingState.billingService = null;
            }
        };

        // Explicit intent for the Play in-app billing service; setPackage limits the bind to the
        // com.android.vending package.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected fires later.
        boolean result = activity.bindService(serviceIntent, billingState.connection, Context.BIND_AUTO_CREATE);

        // No connection exists to release, so the listener is told directly.
        if (!result) {
            listener.onError(RESULT_BIND_FAILED);

            return;
        }
    }

    /**
     * Submits the receipt at index, then recurses with index + 1 from both the success and the
     * failure callback, so a failed receipt never stops the chain; onDone runs once index reaches
     * the end. Two purchases give addReceipt for 0, then 1, then onDone. signature_list must be at
     * least as long as response_list.
     */
    private static void consumePurchases(
            final Activity activity,
            final int index,
            final ArrayList<String> response_list,
            final ArrayList<String> signature_list,
            final Runnable onDone
    ) {
        // Also covers an empty purchase list, which runs onDone at once.
        if (index >= response_list.size()) {
            onDone.run();

            return;
        }

        BaseApplication.getInstance().getComponent().addReceipt(activity, response_list.get(index), signature_list.get(index), new Response.Listener<XmlNode>() {
            public void onResponse(XmlNode response) {
                consumePurchases(activity, index + 1, response_list, signature_list, onDone);
            }
        }, new Response.Listener<ApiException>() {
            @Override
            public void onResponse(ApiException error) {
                consumePurchases(activity, index + 1, response_list, signature_list, onDone);
            }
        });
    }

    // Fetch price and report success
    private static void fetchPriceAndReport(final Activity activity, final BillingState billingState, final PurchaseListener listener) {
        // Both caught exception types end with RESULT_SERVICE_ERROR after unbinding.
        try {
            // Read before the SKU query and passed unchanged to onPurchased.
            int durationUnit = billingState.subscriptionDetails.getIntAttribute("durationUnit", 0);

            String productId = billingState.subscriptionDetails.getStringAttribute("productId", "");

            XmlNode userInfo = BaseApplication.getInstance().getComponent().getUserInfo();
            XmlNode userSubscriptions = userInfo.getChild("Subscriptions");

            // Check whether the user already has this subscription
            if (userSubscriptions != null) {
                // Reports 1005 when the user holds the chosen node's subscriptionId, a different
                // check from the productId match used to pick the node.
                for (int u = 0; u < userSubscriptions.getChildCount(); u++) {
                    XmlNode userNode = userSubscriptions.getChild(u);
                    String subscriptionId = userNode.getStringAttribute("subscriptionId", "");

                    if (subscriptionId.equals(billingState.subscriptionDetails.getStringAttribute("subscriptionId", ""))) {
                        unbindBilling(activity, billingState);

                        listener.onError(1005);

                        return;
                    }
                }
            }

            // Details are requested for the single chosen product.
            ArrayList<String> skuList = new ArrayList<String>();

            skuList.add(productId);

            Bundle querySkus = new Bundle();

            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            int response = -1;

            // Version 3 "subs" lookup under this app's own package name.
            Bundle skuDetails = billingState.billingService.getSkuDetails(3, activity.getPackageName(), "subs",
                    querySkus);

            response = skuDetails.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                String skuResult = "";

                // An OK response whose details list is empty means Play returned nothing for this
                // productId.
                if (responseList.size() == 0) {
                    unbindBilling(activity, billingState);

                    listener.onError(RESULT_BIND_FAILED);

                    return;
                }

                // Only the first entry is read, since one ID was requested.
                skuResult = responseList.get(0);

                JSONObject object = new JSONObject(skuResult);

                // The formatted price string from the SKU JSON; a missing key or bad JSON throws
                // JSONException, caught below.
                String price = object.getString("price");

                // Stored on the node, and onPurchased reads the price back from it.
                billingState.subscriptionDetails.setAttribute("price", price);

                // The service is released before the listener runs.
                unbindBilling(activity, billingState);

                // Arguments in order: productId, durationUnit, the Play price, and the server
                // metadata as originalPrice.
                listener.onPurchased(
                        billingState.subscriptionDetails.getStringAttribute("productId", ""),
                        durationUnit,
                        billingState.subscriptionDetails.getStringAttribute("price", ""),
                        billingState.subscriptionDetails.getStringAttribute("metadata", "")
                );
            } else {
                // A non-zero SKU RESPONSE_CODE.
                unbindBilling(activity, billingState);

                listener.onError(RESULT_SERVICE_ERROR);

                return;
            }
        } catch (RemoteException e) {
            unbindBilling(activity, billingState);

            listener.onError(RESULT_SERVICE_ERROR);

            return;
        } catch (JSONException e) {
            unbindBilling(activity, billingState);

            listener.onError(RESULT_SERVICE_ERROR);

            return;
        }
    }

    /**
     * Skips unbindService when the service never connected or was nulled by a disconnect or
     * binding death.
     */
    private static void unbindBilling(final Activity activity, BillingState billingState) {
        if (billingState.billingService != null) {
            activity.unbindService(billingState.connection);
        }
    }
}
