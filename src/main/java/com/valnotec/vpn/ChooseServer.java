/*
 * Lets the user pick a preferred VPN server group and saves that choice to the server. onCreate
 * reads the current preference into a key string, then fetches the available groups over Volley.
 * It shows them after a synthetic "auto" entry, with a tick on the group whose key matches.
 * Tapping a row sends the country, region and characteristics through updateUserVpnInfo, and the
 * activity finishes with RESULT_OK or RESULT_CANCELED. Premium groups can instead lead into the
 * subscription purchase flow, which ends by refreshing the cached user info.
 */
package com.valnotec.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.engine.core.XmlNode;
import com.engine.core.AccountSession.ApiException;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseServer extends BaseActivity {

    /**
     * Preference key built in onCreate and compared in ServerAdapter.getView. It must be set
     * before the adapter draws any row.
     */
    private String selectedServer;
    /**
     * VPNInfo child of the cached user info. It is null when the user has none.
     */
    private XmlNode vpnInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_layout_choose_server);

        ListView serverList = (ListView)findViewById(R.id.serverList);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        vpnInfo = AVVPNApplication.getApp().getVpnComponent().getUserInfo().getChild("VPNInfo");
        // Key of the current preference: country + region + characteristics, concatenated. For
        // example "US" + "east" + 2 gives "USeast2". With no country, no region and 0
        // characteristics it is "0", which is what ticks the auto row.
        // User info without VPNInfo has no preference, which is the same "0".
        selectedServer = vpnInfo == null ? "0" : vpnInfo.getStringAttribute("preferredCountry", "") + vpnInfo.getStringAttribute("preferredRegion", "") + vpnInfo.getIntAttribute("preferredCharacteristics", 0);


        // The loading panel stays up until one of the two listeners below hides it.
        showLoadingBar(R.id.loadingPanel);

        AVVPNApplication.getApp().getVpnComponent().getAvailableVpnServerGroups(this, new Response.Listener<XmlNode>() {
            @Override
            public void onResponse(XmlNode node) {
                // Success path: build the list shown on screen. Index 0 is always the auto entry,
                // followed by each server group child in the order the response gives them.
                hideLoadingBar(R.id.loadingPanel);

                final ArrayList<XmlNode> list = new ArrayList<>();

                try {
                    // Synthetic node for the auto row. It is only ever recognised by its country
                    // attribute being "auto", both here and in the adapter.
                    XmlNode auto = new XmlNode("<VPNServerGroup></VPNServerGroup>");
                    auto.setAttribute("country", "auto");
                    auto.setAttribute("region", "auto");

                    list.add(auto);

                    for(int i = 0; i < node.getChildCount(); i++) {
                        XmlNode vpnServerGroup = node.getChild(i);

                        list.add(vpnServerGroup);
                    }

                    serverList.setAdapter(new ServerAdapter(ChooseServer.this, list));
                    serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                            // The list positions line up with the adapter positions because the
                            // same list backs both.
                            XmlNode serverGroup = list.get(position);
                            String country;
                            String region;
                            int characteristics = 0;
                            int serviceClass = 0;

                            // Auto sends an empty country and region with 0 characteristics. After
                            // saving, the preference key becomes "0" again, which ticks the auto
                            // row next time.
                            if(serverGroup.getStringAttribute("country", "").equals("auto")) {
                                country = "";
                                region = "";
                                characteristics = 0;
                            } else {
                                country = serverGroup.getStringAttribute("country", "");
                                region = serverGroup.getStringAttribute("region", "");
                                characteristics = serverGroup.getIntAttribute("characteristics", 0);
                                serviceClass = serverGroup.getIntAttribute("serviceClass", 0);
                            }

                            // Final copies so the anonymous listeners below can capture these
                            // values.
                            final int chars = characteristics;
                            final int serviceClassF = serviceClass;

                            // Only when setLoggedOut() returns false are groups with serviceClass
                            // above 10 refused. The user gets a premium prompt whose action opens
                            // the purchase flow, and nothing is saved. Otherwise every group is
                            // saved directly.
                            if(!AVVPNApplication.getApp().getVpnComponent().setLoggedOut()) {
                                if(serviceClassF > 10) {
                                    showAlertDialog("This location requires a premium subscription.", new Runnable() {
                                        @Override
                                        public void run() {
                                            openPurchaseScreen();
                                        }
                                    });

                                    return;
                                }
                            }

                            // Saves the choice on the server. Either outcome finishes the
                            // activity, so the caller learns the outcome only from the result
                            // code.
                            AVVPNApplication.getApp().getVpnComponent().updateUserVpnInfo(ChooseServer.this, country, region, chars, new Response.Listener<XmlNode>() {
                                @Override
                                public void onResponse(XmlNode node) {
                                    ChooseServer.this.setResult(RESULT_OK);
                                    ChooseServer.this.finish();
                                }
                            }, new Response.Listener<ApiException>() {
                                @Override
                                public void onResponse(ApiException err) {
                                    setResult(RESULT_CANCELED);
                                    Log.d("ChooseServer", "error updating");
                                    ChooseServer.this.finish();
                                }
                            });
                        }
                    });
                } catch(ApiException e) {
                    Log.d("ChooseServer", e.getMessage());
                    e.printStackTrace();
                }
            }
            }, new Response.Listener<ApiException>() {
                @Override
                public void onResponse(ApiException err) {
                    hideLoadingBar(R.id.loadingPanel);
                    Log.d("ChooseServer", "error updating");
                    setResult(RESULT_CANCELED);
                    ChooseServer.this.finish();
                }
            });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders one row per group with a flag, title and description, and ticks the row whose key
     * matches selectedServer. Resource id 0 is passed because every row is inflated by hand in
     * getView.
     */
    private class ServerAdapter extends ArrayAdapter<XmlNode> {

        public ServerAdapter(Context context, ArrayList<XmlNode> serverGroups) {
            super(context, 0, serverGroups);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            XmlNode serverGroup = getItem(position);
            // A row view is inflated only when there is none to reuse, so every field below must
            // be reset on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.general_layout_server_group, parent, false);
            }

            TextView country = (TextView) convertView.findViewById(R.id.countryRegion);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            ImageView flag = (ImageView)convertView.findViewById(R.id.flag);
            View tick = convertView.findViewById(R.id.tick);
            // A recycled row may still show the tick of the group it showed before.
            tick.setVisibility(View.GONE);

            if(serverGroup.getStringAttribute("country", "").equals("auto")) {
                country.setText("Auto Select");
                description.setText("Optimal location selected for you");

                flag.setImageResource(R.drawable.ai_logo);
                flag.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                if(selectedServer.equals("0")) {
                    tick.setVisibility(View.VISIBLE);
                }
            } else {
                String countryCode = serverGroup.getStringAttribute("country", "");
                // A Locale with only a country code turns the code into a country name in the
                // device language, for example "DE" gives "Germany" on an English device. The
                // title then becomes "Germany - " plus the region.
                Locale loc = new Locale("", countryCode);

                country.setText(loc.getDisplayCountry() + " - " + serverGroup.getStringAttribute("region", ""));

                String descrText = "";
                // Groups with serviceClass above 10 are labelled Premium, the same threshold used
                // for the purchase prompt. Characteristic descriptions are then appended, for
                // example class 12 with "Streaming" and "P2P" gives "Premium Streaming, P2P".
                if((serverGroup.getIntAttribute("serviceClass", 0 )) > 10) {
                    descrText += "Premium";
                } else {
                    descrText += "Basic";
                }

                XmlNode characteristics = serverGroup.getChild("Characteristics");
                if(characteristics != null) {
                    for(int i = 0; i < characteristics.getChildCount(); i++) {
                        XmlNode characteristic = characteristics.getChild(i);

                        if(i != 0) {
                            descrText += ", ";
                        } else {
                            descrText += " ";
                        }

                        descrText += characteristic.getStringAttribute("description", "");
                    }
                }

                description.setText(descrText);

                // Country "US" maps to drawable "flag_us". getIdentifier returns 0 when no
                // drawable has that name.
                String flagFile = "flag_" + serverGroup.getStringAttribute("country", "").toLowerCase();
                flag.setImageResource(getResources().getIdentifier(flagFile, "drawable", "com.valnotec.vpn"));
                flag.setScaleType(ImageView.ScaleType.FIT_CENTER);

                // Same key format as selectedServer, so a saved group ticks its own row.
                String currentSelection = serverGroup.getStringAttribute("country", "") + serverGroup.getStringAttribute("region", "") + serverGroup.getIntAttribute("characteristics", 0);

                if(currentSelection.equals(selectedServer)) {
                    tick.setVisibility(View.VISIBLE);
                }
            }

            return convertView;
        }
    }

    /**
     * Re-fetches the cached user info when it is more than 60000 ms (one minute) old, or always
     * when force is true. For example, info fetched 90 s ago gives 90000 > 60000 and triggers a
     * fetch. Both listeners are empty, so this only triggers the fetch and the list on screen is
     * not rebuilt from its result.
     */
    private void refreshServers(boolean force) {
        VpnManager vpnManager = AVVPNApplication.getApp().getVpnComponent();

        boolean doRefresh = false;

        if(System.currentTimeMillis() - vpnManager.getUserInfoTimestamp() > 60000)
        {
            doRefresh = true;
        }

        if(force) {
            doRefresh = true;
        }

        if(doRefresh) {
            vpnManager.fetchUserInfo(this, new Response.Listener<XmlNode>() {
                @Override
                public void onResponse(XmlNode node) {
                }
            }, new Response.Listener<ApiException>() {
                @Override
                public void onResponse(ApiException err) {
                }
            });
        }
    }

    /**
     * Binds to billing and queries purchases, with the loading panel shown until a callback
     * arrives.
     */
    private void openPurchaseScreen() {
        showLoadingBar(R.id.loadingPanel);
        SubscriptionManager.bindAndQueryPurchases(ChooseServer.this, new SubscriptionManager.PurchaseListener() {
            @Override
            public void onError(int error) {
                hideLoadingBar(R.id.loadingPanel);

                // Every branch, whatever the error code, ends in refreshServers(false), so the
                // user info is re-fetched only if it is over a minute old.
                if(error == 1005) {
                    refreshServers(false);
                } else
                    if(error == SubscriptionManager.RESULT_SERVICE_ERROR) {
                    refreshServers(false);
                } else {
                    refreshServers(false);
                }
            }

            @Override
            public void onPurchased(String productId, int durationUnit, String purchasePrice, String originalPrice) {
                hideLoadingBar(R.id.loadingPanel);

                // Passes the product id, with originalPrice under the "description" extra, to
                // PurchaseActivity under its request code, and then closes this screen.
                Intent intent = new Intent(ChooseServer.this, PurchaseActivity.class);

                intent.putExtra("productId", productId);
                intent.putExtra("description", originalPrice);

                startActivityForResult(intent, PurchaseActivity.PURCHASE_SUBSCRIPTION_REQUEST_CODE);

                ChooseServer.this.finish();
            }
        });
    }
}
