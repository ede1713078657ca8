/*
 * Shows a subscription offer and runs a subscription purchase through the in-app billing service
 * (API version 3), then reports the receipt to the account session. A tap on any offer text logs
 * an analytics event and shows the loading panel. It then binds the billing service and, once that
 * connects, asks for a buy intent and launches it with request code 1001. onActivityResult reads
 * the purchase data and signature from the returned intent and hands them to consumePurchase,
 * which sends them through addReceipt. Finished paths set RESULT_OK or RESULT_CANCELED before
 * finish(), so the caller learns whether the subscription went through.
 */
package com.valnotec.vpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.vending.billing.IInAppBillingService;
import com.engine.core.AccountSession;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;

import java.util.UUID;

import org.json.JSONObject;

public class PurchaseSubscriptionActivity extends BaseActivity {
	/**
	 * Set when the billing service connects and cleared on disconnect; onDestroy treats a non-null
	 * value as the sign that mServiceConn is bound.
	 */
	private IInAppBillingService mService;
	/**
	 * Created anew on each purchase tap; onDestroy unbinds whichever connection is held last.
	 */
	private ServiceConnection mServiceConn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.purchase_subscription);
		
		// Final so the click listener and the service connection callbacks can read it; it is sent
		// to billing as the product and logged as the analytics packageId.
		final String productId = getIntent().getStringExtra("productId");
		String description = getIntent().getStringExtra("description");
		
		View closeButton = findViewById(R.id.closeButton);
		TextView text = (TextView) findViewById(R.id.subscriptionDetails);
		text.setText(description);

		// One listener is shared by every offer text view, so each of them starts the same
		// purchase for productId.
		View.OnClickListener subscriptionOnClickListener = new View.OnClickListener() {
		
			public void onClick(View v) {
				try {
					Bundle bundle = new Bundle();
					bundle.putString("packageId", productId);
					mFirebaseAnalytics.logEvent("Buy_Pressed", bundle);

					showLoadingBar(R.id.loadingPanel);

					// Joins a fresh random UUID and the user id with a comma, giving
					// "<uuid>,<userId>", which getBuyIntent receives as the developer payload.
					String developerPayload = UUID.randomUUID().toString() + ","
							+ BaseApplication.getInstance().getComponent().getUserId();
					final String payload = developerPayload;

					// The purchase continues only in onServiceConnected, which runs after
					// bindService returns; the connection is kept in the field so onDestroy can
					// unbind it.
					mServiceConn = new ServiceConnection() {
						@Override
						public void onServiceDisconnected(ComponentName name) {
							mService = null;
						}
	
						@Override
						public void onServiceConnected(ComponentName name,
								IBinder service) {
							mService = IInAppBillingService.Stub.asInterface(service);
							try {
								// Version 3 with item type "subs" requests a subscription; the
								// returned bundle carries the PendingIntent under the BUY_INTENT
								// key.
								Bundle buyIntentBundle = mService.getBuyIntent(3,
										getPackageName(), productId, "subs", payload);
								PendingIntent pendingIntent = buyIntentBundle
										.getParcelable("BUY_INTENT");

								// Request code 1001 is the only code onActivityResult handles; the
								// three zeros leave the intent flags unchanged.
								startIntentSenderForResult(pendingIntent.getIntentSender(),
										1001, new Intent(), Integer.valueOf(0),
										Integer.valueOf(0), Integer.valueOf(0));
	
							} catch (Exception e) {
								// Any exception while fetching or launching the buy intent,
								// including a bundle without BUY_INTENT, ends with a cancel result
								// once the alert is dismissed.
								showAlertDialog("Error initiating the purchase process. Please try again later.", new Runnable() {
									public void run() {
										setResult(RESULT_CANCELED);
										finish();
									}
								});
							}
						}
					};
	
					// setPackage makes the bind intent explicit, which bindService needs on newer
					// Android versions.
					Intent serviceIntent = new Intent(
							"com.android.vending.billing.InAppBillingService.BIND");
					serviceIntent.setPackage("com.android.vending");
					// A false return means no billing service could be bound, so the user is told
					// and the activity cancels.
					if (!bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
						showAlertDialog("Error initiating the purchase process. Please try again later.", new Runnable() {
							public void run() {
								setResult(RESULT_CANCELED);
								finish();
							}
						});
					}
				} catch (Exception e) {
					// Catches exceptions thrown synchronously in the tap handler and hides the
					// loading panel shown above.
					hideLoadingBar(R.id.loadingPanel);
					showAlertDialog("Error initiating the purchase process. Please try again later.", new Runnable() {
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					});
				}
			}
		};
		((TextView) findViewById(R.id.subscriptionText)).setOnClickListener(subscriptionOnClickListener);
		// Layouts may omit these variant offer views, so each lookup is null-checked before the
		// shared listener is attached.
		TextView subscriptionVariationText;
		subscriptionVariationText = (TextView) findViewById(R.id.subscriptionText2);
		if(subscriptionVariationText != null) {
			subscriptionVariationText.setOnClickListener(subscriptionOnClickListener);
		}
		subscriptionVariationText = (TextView) findViewById(R.id.subscriptionText3);
		if(subscriptionVariationText != null) {
			subscriptionVariationText.setOnClickListener(subscriptionOnClickListener);
		}
		subscriptionVariationText = (TextView) findViewById(R.id.subscriptionText4);
		if(subscriptionVariationText != null) {
			subscriptionVariationText.setOnClickListener(subscriptionOnClickListener);
		}
		subscriptionVariationText = (TextView) findViewById(R.id.subscriptionText5);
		if(subscriptionVariationText != null) {
			subscriptionVariationText.setOnClickListener(subscriptionOnClickListener);
		}
		subscriptionVariationText = (TextView) findViewById(R.id.subscriptionText6);
		if(subscriptionVariationText != null) {
			subscriptionVariationText.setOnClickListener(subscriptionOnClickListener);
		}
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// The terms and privacy pages open WebViewActivity with request code 6, which
		// onActivityResult ignores.
		TextView termsText = (TextView) findViewById(R.id.termsAndUsage);
		termsText.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent termsIntent = new Intent(PurchaseSubscriptionActivity.this, WebViewActivity.class);
				termsIntent.putExtra("url", "https://legal.example/terms.html");
				startActivityForResult(termsIntent, 6);
			}
		});
		
		TextView privacyPolicyText = (TextView) findViewById(R.id.privacyPolicy);
		privacyPolicyText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent termsIntent = new Intent(PurchaseSubscriptionActivity.this, WebViewActivity.class);
				termsIntent.putExtra("url", "https://legal.example/privacy.html");
				startActivityForResult(termsIntent, 6);
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only while a connection is live; if the service never connected, or has
		// disconnected, mService is null and no unbind happens.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only the billing request is handled; results from the web pages (code 6) fall through.
		if (requestCode == 1001) {
			   
			// No returned intent means no purchase information, so this counts as a failure.
			if (data == null) {

				hideLoadingBar(R.id.loadingPanel);
				showAlertDialog("Purchase failed. Please try again later.", new Runnable() {
					public void run() {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			}
			else {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	
				// RESULT_OK sends the purchase to the server, a user cancel finishes silently, and
				// any other code shows a failure alert.
				if (resultCode == RESULT_OK) {
					consumePurchase(purchaseData, dataSignature);
				}
				else if (resultCode == RESULT_CANCELED) {
					hideLoadingBar(R.id.loadingPanel);
					setResult(RESULT_CANCELED);
					finish();
				}
				else {
					hideLoadingBar(R.id.loadingPanel);
					showAlertDialog("Purchase failed. Please try again later.", new Runnable() {
						public void run() {
							setResult(RESULT_CANCELED);
							finish();
						}
					});
				}
			}
		}
	}
	

	/**
	 * getString throws if purchaseData lacks productId or purchaseToken, and so does a null or
	 * malformed purchaseData; all of these land in the catch below and cancel. Otherwise the raw
	 * data and signature go to addReceipt.
	 */
	private void consumePurchase(String purchaseData, String dataSignature) {
		try {
			JSONObject jsonObject = new JSONObject(purchaseData);
			String productId = jsonObject.getString("productId");
			String purchaseToken = jsonObject.getString("purchaseToken");
			
			// Without a user id the method returns here without sending the receipt or finishing.
			if(!BaseApplication.getInstance().getComponent().hasUserId()) {
				return;
			}

			BaseApplication.getInstance().getComponent().addReceipt(this, 
					purchaseData, dataSignature, new Response.Listener<XmlNode>() {
						public void onResponse(XmlNode node) {
							
							hideLoadingBar(R.id.loadingPanel);
							showAlertDialog("Subscription completed successfully. ", new Runnable() {
								public void run() {
									setResult(RESULT_OK);
									finish();
								}
							});

						}
					}, new Response.Listener<AccountSession.ApiException>() {
						public void onResponse(AccountSession.ApiException ex) {

							// This error code gets the same handling as success: the success
							// dialog, then RESULT_OK.
							if(ex.getErrorCode().equals("RECEIPT_ERROR_NO_NEW_TRANSACTIONS")) {
								hideLoadingBar(R.id.loadingPanel);
								showAlertDialog("Subscription completed successfully. ", new Runnable() {
									public void run() {
										setResult(RESULT_OK);
										finish();
									}
								});
							}
							else {
								// Other errors go to the VPN component's handleError, whose
								// callback still finishes with RESULT_OK.
								hideLoadingBar(R.id.loadingPanel);
								AVVPNApplication.getApp().getVpnComponent().handleError(PurchaseSubscriptionActivity.this, null, ex, new Runnable() {
									public void run() {
										setResult(RESULT_OK);
										finish();
									}
								});
							}
						}
			});

		}
		catch (Exception e) {

			// Parse or request-setup failures hide the panel and end with RESULT_CANCELED.
			hideLoadingBar(R.id.loadingPanel);

			showAlertDialog("Error processing purchase. Please try again later.", new Runnable() {
				public void run() {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
		}
	}

}
