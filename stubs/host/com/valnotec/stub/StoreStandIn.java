package com.valnotec.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's billing service, which is not rebuilt here. It answers unpaid:
 * nothing owned, no prices and no purchase. Only a test's own call adds an owned purchase or a
 * price. The host binds it for the billing intent the app uses.
 */
public class StoreStandIn extends IInAppBillingService.Stub {
    private final ArrayList<String> purchases = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();
    private final Map<String, String> prices = new HashMap<>();

    /** Binds this store for the app's billing intent, as the host's Play Store would be. */
    public StoreStandIn install(Application app) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "InAppBillingService"), this);
        return this;
    }

    /** A test's own purchase: now owned, and the result Intent the store's buy screen hands back. */
    public Intent purchase(String productId) {
        String data = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        // This is not the Base64 RSA signature the Play Store sends, so checking it against the
        // app's public key fails.
        String signature = "signed:" + Integer.toHexString(data.hashCode());
        purchases.add(data);
        signatures.add(signature);
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /** A test's own price for a product. */
    public void setPrice(String productId, String price) {
        prices.put(productId, price);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // It ignores type and continationToken and leaves out INAPP_PURCHASE_ITEM_LIST, which the
        // Play Store's reply also carries.
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(productId)) {
                details.add("{\"productId\":\"" + productId + "\",\"type\":\"" + type + "\",\"price\":\"" + prices.get(productId) + "\"}");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** Unpaid: the store declines with BILLING_UNAVAILABLE and gives no BUY_INTENT. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        return bundle;
    }
}
