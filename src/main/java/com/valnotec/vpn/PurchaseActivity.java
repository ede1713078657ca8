/*
 * Lists the loaded subscription products as purchase buttons and runs a purchase through the Play
 * in-app billing service. Each button press binds to that service, asks for a buy intent and
 * starts it under request code 1001. onActivityResult takes the returned purchase data to
 * consumePurchase, which posts the receipt to the server. The activity finishes with RESULT_OK or
 * RESULT_CANCELED depending on the outcome. The fine print below the products gets tappable links
 * that open terms and privacy pages in WebViewActivity.
 */
package com.valnotec.vpn;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.Response;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;
import com.engine.core.AccountSession.ApiException;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {

    private LayoutInflater mInflater;
    private LinearLayout mainPlaceholder;
    /**
     * Set once the billing service connects and cleared on disconnect. onDestroy uses it to decide
     * whether to unbind.
     */
    private IInAppBillingService mService;
    /**
     * Replaced on each button press. onDestroy unbinds whichever connection was stored last.
     */
    private ServiceConnection mServiceConn;

    /**
     * Request code other screens use when starting this one for a result.
     */
    static final int PURCHASE_SUBSCRIPTION_REQUEST_CODE = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_layout_purchase_subscription);

        mInflater = LayoutInflater.from(this);
        mainPlaceholder = (LinearLayout)findViewById(R.id.subscriptionHolder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        generateProducts();
    }

    /**
     * Inflates one snippet per entry in SubscriptionManager.subscriptions, in list order, into the
     * placeholder, then links the fine print. With no subscriptions it returns early, so no
     * products are shown and the fine-print links are not set up either.
     */
    private void generateProducts() {
        ArrayList<SubscriptionManager.Subscription> sortedSubscriptions = new ArrayList<>();
        if(SubscriptionManager.subscriptions.size() == 0) {
            return;
        }

        for(final SubscriptionManager.Subscription subscription : SubscriptionManager.subscriptions) {

            View child;
            // Trial products use a layout that also shows the metadata text as the price and "/"
            // plus the unit name as the period. Other products skip those two fields.
            if(subscription.hasFreeTrial()) {
                child = mInflater.inflate(R.layout.trial_snippet, null, false);

                TextView amount = (TextView) child.findViewWithTag("price");
                amount.setText(subscription.metadata);

                TextView duration = (TextView)child.findViewWithTag("duration");
                duration.setText("/" + subscription.getUnitName());
            } else {
                child = mInflater.inflate(R.layout.subscription_snippet, null, false);
            }

            TextView productName = (TextView)child.findViewWithTag("productName");

            productName.setText(subscription.getTitle());

            // Both snippet layouts must carry views tagged "productName" and "button", because
            // they are looked up by tag without null checks.
            final Button button = (Button)child.findViewWithTag("button");

            button.setText(subscription.getPriceText());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("packageId", subscription.productId);
                        mFirebaseAnalytics.logEvent("Buy_Pressed",bundle);

                        // Developer payload sent with the buy request: a random UUID, a comma,
                        // then the user id.
                        String payload = UUID.randomUUID().toString() + "," + BaseApplication.getInstance().getComponent().getUserId();

                        mServiceConn = new ServiceConnection() {
                            @Override
                            public void onServiceDisconnected(ComponentName name) {
                                mService = null;
                            }

                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                // Runs once the bind below succeeds; the buy request can only be
                                // made from here.
                                mService = IInAppBillingService.Stub.asInterface(service);
                                try {
                                    // Argument 3 is the billing API version. "subs" asks for a
                                    // subscription rather than a one-time product.
                                    Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
                                            subscription.productId, "subs", payload);

                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                    // Starts the store's purchase screen. Its result comes back to
                                    // onActivityResult under request code 1001, with an empty
                                    // fill-in intent and zero flags.
                                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                            Integer.valueOf(0));
                                } catch (Exception e) {
                                    showAlertDialog("Error initiating the purchase process. Please try again later.", new Runnable() {
                                        @Override
                                        public void run() {
                                            setResult(RESULT_CANCELED);
                                            finish();
                                        }
                                    });
                                }
                            }
                        };

                        // An explicit package is set on the bind intent, so only the store app can
                        // answer it.
                        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        serviceIntent.setPackage("com.android.vending");
                        // bindService returns false when the service cannot be bound, and the
                        // connection callbacks then never run.
                        if (!bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE)) {
                            showAlertDialog("Error initiating the purchase process. Please try again later.", new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        }
                    } catch (Exception e) {
                        showAlertDialog("Error initiating the purchase process. Please try again later.", new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
            });

            // Added in the order of SubscriptionManager.subscriptions.
            mainPlaceholder.addView(child);
        }

        TextView finePrint = (TextView) findViewById(R.id.finePrint);

        // A spannable copy of the layout's fine-print text; the spans are applied to it and it
        // replaces the text at the end.
        SpannableString finePrintText = new SpannableString(finePrint.getText());

        // Start and end index of each phrase, with the end exclusive as setSpan takes it: end =
        // start + length. "Privacy Policy" at index 10 gives (10, 24). Both phrases must appear in the fine-print text: indexOf
        // returns -1 otherwise and setSpan rejects the negative start.
        Pair<Integer, Integer> termsRange = new Pair<>(finePrint.getText().toString().indexOf("Terms and Conditions"), finePrint.getText().toString().indexOf("Terms and Conditions") + "Terms and Conditions".length());
        Pair<Integer, Integer> privacyRange = new Pair<>(finePrint.getText().toString().indexOf("Privacy Policy"), finePrint.getText().toString().indexOf("Privacy Policy") + "Privacy Policy".length());

        ClickableSpan privacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent personalDataFaqIntent = new Intent(PurchaseActivity.this, WebViewActivity.class);
                personalDataFaqIntent.putExtra("url", "https://vpn-provider.example/vpn/personal-data-faq.html?webview=true");
                startActivity(personalDataFaqIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The span keeps its default link styling but drops the underline.
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        ClickableSpan termsAndConditions = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(PurchaseActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://vpn-provider.example/vpn/terms.html?webview=true");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span; each span
        // covers exactly its phrase.
        finePrintText.setSpan(privacyPolicy, privacyRange.first, privacyRange.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        finePrintText.setSpan(termsAndConditions, termsRange.first, termsRange.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        finePrint.setText(finePrintText);
        // Without LinkMovementMethod, taps on the spans would not reach their onClick handlers.
        finePrint.setMovementMethod(LinkMovementMethod.getInstance());
        // Transparent highlight so a tapped link does not flash a selection colour.
        finePrint.setHighlightColor(Color.TRANSPARENT);
    }


    private void cleanup(Activity activity, SubscriptionManager.BillingState state) {
        if (state.billingService != null) {
            activity.unbindService(state.connection);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mService is non-null only after a connection arrived and before any disconnect. Only
        // then is the stored connection unbound.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used when starting the purchase screen; other request codes are
        // ignored.
        if (requestCode == 1001) {

            if(data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                // On success the purchase JSON and its signature go to the server, and
                // SubscriptionManager.initialized is set without waiting for that call.
                if (resultCode == RESULT_OK) {
                    consumePurchase(purchaseData, dataSignature);
                    SubscriptionManager.initialized = true;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    showAlertDialog("Purchase failed. Please try again later.", new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            } else {
                showAlertDialog("Purchase failed. Please try again later.", new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Checks the purchase JSON and posts it with its signature as a receipt. getString throws when
     * productId or purchaseToken is missing or the JSON is invalid, and that lands in the error
     * dialog at the end.
     */
    private void consumePurchase(String purchaseData, String signature) {
        try {
            JSONObject jo = new JSONObject(purchaseData);
            String sku = jo.getString("productId");
            String purchaseToken = jo.getString("purchaseToken");

            // Without a user id the method returns with no dialog and no result set, so the
            // activity stays open.
            if(!BaseApplication.getInstance().getComponent().hasUserId()) {
                return;
            }

            // On success the loading panel is hidden and the user confirms a success dialog, which
            // then closes the screen with RESULT_OK.
            BaseApplication.getInstance().getComponent().addReceipt(this, purchaseData, signature, new Response.Listener<XmlNode>() {
                @Override
                public void onResponse(XmlNode node) {
                    hideLoadingBar(R.id.loadingPanel);
                    showAlertDialog("Subscription completed successfully. ", new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }

            }, new Response.Listener<ApiException>() {
                @Override
                public void onResponse(ApiException err) {
                    // The server reporting no new transactions is treated as success, shown with
                    // the same message and RESULT_OK.
                    if (err.getErrorCode().equals("RECEIPT_ERROR_NO_NEW_TRANSACTIONS")) {
                        showAlertDialog("Subscription completed successfully. ", new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } else {
                        // Any other server error goes to the VPN component's handleError. Its
                        // callback still finishes with RESULT_OK.
                        AVVPNApplication.getApp().getVpnComponent().handleError(PurchaseActivity.this, null, err, new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            showAlertDialog("Error processing purchase. Please try again later.", new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow enabled in onCreate closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
