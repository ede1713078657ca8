/*
 * Runs the main VPN screen and keeps it in step with two sources. AVVpnService is reached through
 * a bound Messenger, and its replies come back on replyMessenger. The "userInfo" topic on the app
 * broadcaster reaches onChanged. The connect button either stops the VPN or goes through
 * VpnService.prepare and onActivityResult to start the service. Status updates drive vpnStatus,
 * which isConnected and the button label read. The dataUsage object is replaced on each user info
 * and updated by each VPN_INFO reply.
 */
package com.valnotec.vpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.engine.core.AccountSession.ApiException;
import com.engine.core.DataBus;
import com.engine.core.DataUsage;
import com.engine.core.XmlNode;

import java.util.Locale;

/**
 * Main screen: the VPN status and its connect button, the plan, location and data left from the
 * user info, and the way to the account, referral and upgrade screens. It talks to AVVpnService
 * through Messengers.
 */
public class MainActivity extends BaseActivity implements DataBus.Listener {

    static final int VPN_PREPARE_REQUEST_CODE = 20;
    static final int CHOOSE_SERVER_REQUEST_CODE = 21;

    private TextView statusView, planView, ipAddressView, dataView;
    private Button connectButton, locationButton;
    private DataUsage dataUsage = new DataUsage();
    /**
     * The last status the service reported; it starts as stopped until the first STATUS_UPDATE
     * arrives after registration.
     */
    private int vpnStatus = AVVpnService.VPN_STATUS_STOPPED;

    private Messenger serviceMessenger;
    /**
     * Every message sent by sendToService carries this messenger as replyTo, so all service
     * answers land here. The no-argument Handler runs them on the looper of the thread that builds
     * the activity.
     */
    private final Messenger replyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AVVpnService.STATUS_UPDATE:
                    showStatus(msg.arg1);
                    // IP and traffic figures are only asked for once the tunnel is running, so a
                    // starting or stopping VPN never triggers a VPN_INFO request.
                    if (msg.arg1 == AVVpnService.VPN_STATUS_RUNNING) {
                        sendToService(AVVpnService.GET_VPN_INFO);
                    }
                    break;
                case AVVpnService.VPN_INFO:
                    Bundle info = (Bundle) msg.obj;
                    ipAddressView.setText("IP: " + info.getString("ipAddress"));
                    // Sent and received totals are passed in as megabytes. EngineTest shows a 100
                    // MiB limit with updateUsage(10, 20) leaving 70 MiB.
                    dataUsage.updateUsage(info.getDouble("dataSent"), info.getDouble("dataReceived"));
                    showDataUsage();
                    break;
                case AVVpnService.VPN_ERROR:
                    // Only the out-of-data error is shown; any other error code is dropped here
                    // without a message.
                    if (msg.arg1 == AVVpnService.VPN_ERROR_OUT_OF_DATA) {
                        showAlertDialog("You are out of data, please subscribe to AI VPN Premium to have unlimited data.", new Runnable() {
                            @Override
                            public void run() {
                                upgrade();
                            }
                        });
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    });

    private final ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            // Registering right after binding is what makes the service start sending
            // STATUS_UPDATE to replyMessenger.
            sendToService(AVVpnService.REGISTER_CALLBACK);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_layout_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        statusView = (TextView) findViewById(R.id.status);
        planView = (TextView) findViewById(R.id.plan);
        ipAddressView = (TextView) findViewById(R.id.ipAddress);
        dataView = (TextView) findViewById(R.id.dataUsage);
        connectButton = (Button) findViewById(R.id.connectButton);
        locationButton = (Button) findViewById(R.id.locationButton);
        showStatus(vpnStatus);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnected()) {
                    sendToService(AVVpnService.STOP_VPN);
                    return;
                }
                // prepare answers an Intent only when the user has yet to allow this VPN.
                Intent prepareIntent = VpnService.prepare(MainActivity.this);
                if (prepareIntent != null) {
                    startActivityForResult(prepareIntent, VPN_PREPARE_REQUEST_CODE);
                } else {
                    // When no permission prompt is needed, the same path as a granted prompt is
                    // taken, so startService runs at once.
                    onActivityResult(VPN_PREPARE_REQUEST_CODE, RESULT_OK, null);
                }
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ChooseServer.class), CHOOSE_SERVER_REQUEST_CODE);
            }
        });
        findViewById(R.id.accountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Account.class));
            }
        });
        findViewById(R.id.redeemButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RedeemACodeActivity.class));
            }
        });
        findViewById(R.id.referButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ReferAFriendActivity.class);
                intent.putExtra("IsRedeemSuccessful", false);
                startActivity(intent);
            }
        });
        findViewById(R.id.upgradeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgrade();
            }
        });
        findViewById(R.id.checkInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn();
            }
        });

        // The listener is added before binding, so plan, location and limit can fill in even if
        // the service connects later.
        AVVPNApplication.getApp().getComponent().refreshGcmToken();
        AVVPNApplication.getApp().getBroadcaster().addListener("userInfo", this);
        // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected then sends
        // REGISTER_CALLBACK.
        bindService(new Intent(this, AVVpnService.class), vpnConnection, BIND_AUTO_CREATE);
        ReviewManager.getInstance(this).maybeShowRatingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a logout the entry screen shows the login form.
        if (!AVVPNApplication.getApp().getComponent().hasUserId()) {
            startActivity(new Intent(this, SignupOrLoginActivity.class));
            // Finishing removes this screen, so Back from the login form does not return to it.
            finish();
        }
    }

    @Override
    public void onChanged(String name, Object data) {
        // The listener gets the whole user node; without a VPNInfo child the screen keeps its
        // current plan, location and data text.
        XmlNode vpnInfo = ((XmlNode) data).getChild("VPNInfo");
        if (vpnInfo == null) {
            return;
        }
        // The label reads Premium when getVpnComponent().setLoggedOut() returns true, and Basic
        // otherwise.
        planView.setText(AVVPNApplication.getApp().getVpnComponent().setLoggedOut() ? "Plan: Premium" : "Plan: Basic");

        String country = vpnInfo.getStringAttribute("preferredCountry", "");
        // An empty preferredCountry means no server group was chosen.
        if (country.equals("")) {
            locationButton.setText("Location: Auto Select");
        } else {
            // A two-letter code becomes a country name in the device language, for example "DE"
            // with region "Frankfurt" gives "Location: Germany - Frankfurt".
            locationButton.setText("Location: " + new Locale("", country).getDisplayCountry() + " - " + vpnInfo.getStringAttribute("preferredRegion", ""));
        }

        // A new limit replaces the DataUsage object, and later VPN_INFO replies update this new
        // one.
        dataUsage = new DataUsage(vpnInfo.getLongAttribute("dataLimit", 0L), this);
        showDataUsage();
    }

    private void showDataUsage() {
        dataView.setText("Data left: " + dataUsage.formatUsage(DataUsage.UsageType.DATALEFT)
                + "  Down: " + dataUsage.formatUsage(DataUsage.UsageType.DOWNLOAD)
                + "  Up: " + dataUsage.formatUsage(DataUsage.UsageType.UPLOAD));
    }

    private boolean isConnected() {
        // Starting counts as connected, so while connecting the button reads Disconnect and a tap
        // sends STOP_VPN.
        return vpnStatus == AVVpnService.VPN_STATUS_RUNNING || vpnStatus == AVVpnService.VPN_STATUS_STARTING;
    }

    private void showStatus(int status) {
        // vpnStatus is stored before the switch because the button label below reads it through
        // isConnected.
        vpnStatus = status;
        switch (status) {
            case AVVpnService.VPN_STATUS_RUNNING:
                statusView.setText("Connected");
                break;
            case AVVpnService.VPN_STATUS_STARTING:
                statusView.setText("Connecting...");
                break;
            case AVVpnService.VPN_STATUS_STOPPED:
                statusView.setText("Disconnected");
                ipAddressView.setText("");
                break;
            default:
                // Any status other than running, starting or stopped is shown as disconnecting.
                statusView.setText("Disconnecting...");
        }
        connectButton.setText(isConnected() ? "Disconnect" : "Connect");
    }

    private void sendToService(int what) {
        // Until onServiceConnected has run, and after onServiceDisconnected, messages are not
        // sent.
        if (serviceMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
        }
    }

    private void checkIn() {
        AVVPNApplication.getApp().getComponent().checkIn(this, new Response.Listener<XmlNode>() {
            @Override
            public void onResponse(XmlNode response) {
                // A successful check-in deducts the period usage; in EngineTest this raises the
                // data left by 5 MiB.
                dataUsage.deductPeriodUsage();
                showDataUsage();
            }
        }, new Response.Listener<ApiException>() {
            @Override
            public void onResponse(ApiException error) {
                AVVPNApplication.getApp().getComponent().handleError(MainActivity.this, null, error);
            }
        });
    }

    private void upgrade() {
        showLoadingBar(R.id.loadingPanel);
        SubscriptionManager.bindAndQueryPurchases(this, new SubscriptionManager.PurchaseListener() {
            @Override
            public void onPurchased(String productId, int durationUnit, String purchasePrice, String originalPrice) {
                hideLoadingBar(R.id.loadingPanel);
                String title = "";
                // Every subscription is scanned, so the last one with a matching id sets the
                // title. With no match the description becomes " - " plus the price.
                for (SubscriptionManager.Subscription subscription : SubscriptionManager.subscriptions) {
                    if (subscription.productId.equals(productId)) {
                        title = subscription.getTitle();
                    }
                }
                Intent intent = new Intent(MainActivity.this, PurchaseSubscriptionActivity.class);
                intent.putExtra("productId", productId);
                intent.putExtra("description", title + " - " + purchasePrice);
                startActivity(intent);
            }

            @Override
            public void onError(int errorCode) {
                hideLoadingBar(R.id.loadingPanel);
                showAlertDialog("No upgrade is available right now (" + errorCode + ").", null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starting the service is left to the user's consent or to the direct call from the
        // connect button.
        if (requestCode == VPN_PREPARE_REQUEST_CODE && resultCode == RESULT_OK) {
            startService(new Intent(this, AVVpnService.class));
        } else if (requestCode == CHOOSE_SERVER_REQUEST_CODE && resultCode == RESULT_OK && isConnected()) {
            sendToService(AVVpnService.RESTART_VPN);
        }
    }

    @Override
    protected void onDestroy() {
        // The unregister goes out before unbindService, while the messenger still points at the
        // bound service.
        sendToService(AVVpnService.UNREGISTER_CALLBACK);
        unbindService(vpnConnection);
        super.onDestroy();
    }
}
