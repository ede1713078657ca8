/*
 * Extends the shared account session with VPN-specific behaviour. It adds preference counters for
 * logins, logouts and promos, maps API error codes to toasts, and makes two authenticated server
 * calls. Both calls build a GET URL from baseUrl, the user id and the token, queue a
 * RetryStringRequest, and parse the reply with parseResponse. Results reach the caller's handlers
 * only while the activity is alive. Network failures become a CONNECTION_ERROR ApiException, which
 * handleError treats specially.
 */
package com.valnotec.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.engine.core.AccountSession;
import com.common.core.AppPackageProvider;
import com.engine.core.BaseApplication;
import com.engine.core.RetryStringRequest;
import com.engine.core.XmlNode;

public class VpnManager extends AccountSession {

    private AppPackageProvider vpnConfig;

    /**
     * appId and the package provider both depend on isInitialized at construction time.
     */
    public VpnManager() {
        this.appId = isInitialized() ? "avvpn" : "vpnvault";
        this.appName = "VPN AI";
        vpnConfig = isInitialized() ? new AvVpnConfig() : new AppConfig();
    }

    /**
     * Returns the AppPackageProvider chosen in the constructor.
     */
    public AppPackageProvider getCountryCode() {
        return vpnConfig;
    }

    /**
     * Only reads state. It returns true only when the user info has a VPNInfo child whose
     * serviceClass is above 10. A missing attribute defaults to 10, so it gives false.
     */
    public boolean setLoggedOut() {
        boolean isLoggedOut = false;

        XmlNode vpnNode;
        XmlNode userNode = getUserInfo();
        if (userNode != null) {
            vpnNode = userNode.getChild("VPNInfo");
            if (vpnNode != null) {
                if (vpnNode.getIntAttribute("serviceClass", 10) > 10)  {
                    isLoggedOut = true;
                }
            }
        }
        return isLoggedOut;
    }

    public boolean isUnlockFree() {
        // True only after onLoginComplete has run; it defaults to false.
        return getPreferences().getBoolean("KEYUNLOCKFREE", false);
    }

    public void onLoginComplete() {
        // The count read here is discarded.
        getVpnButtonPressCount();

        SharedPreferences preferences = getPreferences();
        preferences.edit().putBoolean("KEYUNLOCKFREE", true).apply();
    }

    public void onLogoutComplete() {
        // Each logout raises the stored press count by one. For example, 0 becomes 1.
        int count = getVpnButtonPressCount();
        count++;
        SharedPreferences preferences = getPreferences();
        preferences.edit().putInt("KEYVPNBUTTONPRESSCOUNT", count).apply();
    }

    public int getVpnButtonPressCount() {
        return getPreferences().getInt("KEYVPNBUTTONPRESSCOUNT", 0);
    }

    // Handle an API error and show a message for it
    @Override
    public void handleError(Context context, String title, ApiException error, final Runnable runnable) {

        // A null error means nothing to report, so the continuation just runs.
        if (error == null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        Log.d("handleError", error.getMessage());
        if (error.getErrorCode().equals("INVALID_TOKEN")) {
            Toast.makeText(context, "Your token is no longer valid. Please logout and login again.", Toast.LENGTH_SHORT).show();
            if (runnable != null) {
                runnable.run();
            }
        } else if (error.getErrorCode().equals("TOO_MANY_AUTHS")) {
            Toast.makeText(context, context.getString(R.string.try_again_later), Toast.LENGTH_LONG).show();
            // Saves the current time as the last registration failure through the app's VPN
            // component.
            AVVPNApplication.getApp().getVpnComponent().setLastRegistrationFailedTime(System.currentTimeMillis());
            if (runnable != null) {
                runnable.run();
            }
        } else if (error.getErrorCode().equals("INVALID_AUTH")) {
            Toast.makeText(context, "Invalid authentication code", Toast.LENGTH_LONG).show();
            if (runnable != null) {
                runnable.run();
            }
        } else if (error.getErrorCode().equals("CONNECTION_ERROR")){
            Toast.makeText(BaseApplication.getInstance(), "Network error, please try again later.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public void setLastRegistrationFailedTime(Long time) {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putLong("KEYLASTREGISTRATIONFAILEDTIME", time).apply();
    }

    /**
     * A null country or region, or -1 for characteristics, leaves that parameter out. For example,
     * country "US" with the others unset adds only &preferredCountry=US.
     */
    public void updateUserVpnInfo(final Activity activity, String preferredCountry, String preferredRegion, int preferredCharacteristics, final Response.Listener<XmlNode> successHandler, final Response.Listener<ApiException> errorHandler) {
        String url = baseUrl + "/updateUserVPNInfo?userId=" + Uri.encode(getUserId()) + "&token=" + Uri.encode(getToken());
        if (preferredCountry != null) {
            url += "&preferredCountry=" + Uri.encode(preferredCountry);
        }
        if (preferredRegion != null) {
            url += "&preferredRegion=" + Uri.encode(preferredRegion);
        }
        if (preferredCharacteristics != -1) {
            url += "&preferredCharacteristics=" + preferredCharacteristics;
        }
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A parse failure throws ApiException, which skips the refresh and goes to
                    // errorHandler.
                    final XmlNode node = parseResponse(new XmlNode(response));

                    // After a successful update, the user info is fetched again and saved before
                    // success is reported. The handler receives the update reply, not the fetched
                    // info.
                    fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                        @Override
                        public void onResponse(XmlNode response) {
                            saveUserInfo(response);
                            if (isActivityAlive(activity)) {
                                successHandler.onResponse(node);
                            }
                        }
                    }, new Response.Listener<ApiException>() {
                        @Override
                        public void onResponse(ApiException error) {
                            // If the refresh fails, the error is reported and nothing is saved,
                            // even though the update itself succeeded.
                            if (isActivityAlive(activity)) {
                                errorHandler.onResponse(error);
                            }
                        }
                    });
                } catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorHandler.onResponse(error);
                    }
                }
            }
        },
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    // Any transport failure becomes CONNECTION_ERROR, the code handleError shows
                    // as a network error without running its runnable.
                    errorHandler.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        }
        );
        requestQueue.add(request);
    }


    /**
     * Same request pattern as updateUserVpnInfo, but the parsed reply goes straight to
     * successHandler with no user info refresh.
     */
    public void getAvailableVpnServerGroups(final Activity activity, final Response.Listener<XmlNode> successHandler, final Response.Listener<ApiException> errorHandler) {
        String url = baseUrl + "/getAvailableVPNServerGroups?userId=" + Uri.encode(getUserId()) + "&token=" + Uri.encode(getToken());

        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    XmlNode node = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successHandler.onResponse(node);
                    }
                } catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorHandler.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorHandler.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });

        requestQueue.add(request);
    }

    public long getPromoLastShownTimestamp() {
        SharedPreferences preferences = getPreferences();
        // Returns 0 if a promo has never been recorded.
        return preferences.getLong("KEYPROMOLASTSHOWNTIMESTAMP", 0);
    }

    public int getPromoShownOnStartupCount() {
        SharedPreferences preferences = getPreferences();
        return preferences.getInt("KEYPROMOSHOWNONSTARTUPCOUNT", 0);
    }

    public void updatePromoLastShownTime() {
        SharedPreferences preferences = getPreferences();
        preferences.edit().putLong("KEYPROMOLASTSHOWNTIMESTAMP", System.currentTimeMillis()).apply();
    }

    /**
     * Adds one to the startup promo count and stamps the time. Calling updatePromoLastShownTime
     * alone stamps the time without changing the count.
     */
    public void recordPromoShown() {
        SharedPreferences preferences = getPreferences();
        int count = getPromoShownOnStartupCount();
        preferences.edit().putInt("KEYPROMOSHOWNONSTARTUPCOUNT", count + 1).apply();
        updatePromoLastShownTime();
    }

}
