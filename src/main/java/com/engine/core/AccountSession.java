/*
 * Keeps one user's account state for a client of a remote account server. It registers or logs in
 * by several methods, keeps the returned user id and token in private shared preferences, caches
 * user info, and makes authenticated calls that all work the same way. Each call builds a query
 * URL from the base URL and the stored id and token, queues a RetryStringRequest on the shared
 * Volley queue, unwraps the XML reply with parseResponse, and calls the success or error listener
 * only while the given activity is alive. A registration saves the credentials, then runs
 * fetchUserInfo, then onLoggedIn, which notifies weak listeners and syncs the push-notification
 * key. Logout clears the preferences but carries the default push key and the logged-in-before
 * flag across the clear.
 */
package com.engine.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Subclasses supply handleError and may override the empty lifecycle hooks; appId is appended to
 * register URLs without Uri.encode, so it needs to be a value that is already safe in a query
 * string.
 */
public abstract class AccountSession {
    private static boolean initialized;
    private static boolean testMode;
    private static boolean debugMode;
    /**
     * Read once, when the class loads, from the system property in the static block, so changing
     * that property later has no effect.
     */
    private static String clusterBaseUrl;
    private static String testBaseUrl;
    /**
     * Held only in memory, so every new instance starts logged out even if a token is stored;
     * onLoggedIn sets it, setLoggedOut clears it, and the register and login methods refuse to run
     * while it is true.
     */
    private boolean loggedIn;
    protected RequestQueue requestQueue;
    protected String baseUrl;
    protected String appId;
    protected String appName;
    /**
     * Set on the first onLoggedIn of this object and not reset by logout or setLoggedOut, so it
     * stays true for the life of the instance.
     */
    private boolean userInfoFetched;
    /**
     * Weak references let a registered callback be collected without being removed; onLoggedIn
     * skips cleared entries, and only logout empties the list.
     */
    private ArrayList<WeakReference<AccountCallback>> listeners;

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Picks the test URL whenever testMode is true and the cluster URL otherwise; each instance
     * copies the result once in its constructor.
     */
    public static String getBaseUrl() {
        if (isTestMode()) {
            return testBaseUrl;
        }
        return clusterBaseUrl;
    }

    static {
        // The system property overrides the built-in cluster address when it is set, for example
        // to point a build at a different server.
        clusterBaseUrl = System.getProperty("vpn.baseUrl", "https://cluster.example:8031");
        testBaseUrl = "https://test.example:8031";
    }

    /**
     * errorCode holds either the server's Error name attribute or a local code such as
     * CONNECTION_ERROR, ALREADY_LOGGED_IN or "Invalid response"; the message carries the
     * human-readable text.
     */
    public static class ApiException extends Exception {
        private String errorCode;

        public String getErrorCode() {
            return errorCode;
        }

        public ApiException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    /**
     * Convenience overload that passes a null callback to the abstract four-argument version.
     */
    public void handleError(Context cx,String errorCode, ApiException error) {
        handleError(cx,errorCode, error, null);
    }

    public abstract void handleError(Context cx, String errorCode, ApiException error, Runnable callback);

    public AccountSession() {
        this.loggedIn = false;
        this.listeners = new ArrayList<>();
        // baseUrl is fixed here, so switching test mode after construction does not redirect an
        // existing session's requests.
        this.baseUrl = getBaseUrl();
        // One queue per session, created on the application context so it outlives any activity
        // that starts a request.
        this.requestQueue = Volley.newRequestQueue(BaseApplication.getInstance());
    }

    /**
     * All persisted account state lives in this single private file, which is why logout can wipe
     * it with one clear call.
     */
    protected SharedPreferences getPreferences() {
        return BaseApplication.getInstance().getSharedPreferences("KEYCLIENTSTORAGE", Context.MODE_PRIVATE);
    }

    /**
     * Stores the XML text for getUserInfo, copies the credits attribute (0 when it is absent) into
     * an analytics user property, and publishes the node on the "userInfo" broadcaster topic so
     * observers see every fresh copy.
     */
    protected void saveUserInfo(XmlNode userInfoNode) {
        getPreferences().edit().putString("userInfo", userInfoNode.toXmlString()).apply();
        int credits = userInfoNode.getIntAttribute("credits", 0);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BaseApplication.getInstance());
        if (firebaseAnalytics != null)
            firebaseAnalytics.setUserProperty("Credits", String.valueOf(credits));

        BaseApplication.getInstance().getBroadcaster().publish("userInfo",userInfoNode);
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, so a
     * caller cannot tell those two cases apart.
     */
    public XmlNode getUserInfo() {
        String userInfo = getPreferences().getString("userInfo", null);
        if (userInfo == null) {
            return null;
        }
        try {
            return new XmlNode(userInfo);
        }
        catch (Exception e) {
            return null;
        }
    }

    public String getUserId() {
        return getPreferences().getString("userId", null);
    }

    public String getToken() {
        return getPreferences().getString("token", null);
    }

    private void saveToken(Context cx,String token) {
        getPreferences().edit().putString("token", token).apply();
    }

    /**
     * True for any stored value, including the empty string that a register reply without a userId
     * attribute would save.
     */
    public boolean hasUserId() {
        return getUserId() != null;
    }

    private void saveUserId(String userId) {
        getPreferences().edit().putString("userId", userId).apply();
    }

    // Unwraps a server "Response" node: throws on an "Error" child, returns the single child if there is exactly one.
    protected XmlNode parseResponse(XmlNode response) throws ApiException {
        if (response.getTag().equals("Response")) {
            XmlNode error = response.getChild("Error");
            if (error != null) {
                throw new ApiException(error.getStringAttribute("name", ""), error.getText());
            }
            // With no children, or with several, the Response node itself is returned; with
            // exactly one, that child comes back. For example, a Response holding one User element
            // yields the User node, whose userId and token attributes the register methods read.
            if (response.getChildCount() == 0) {
                return response;
            }
            if(response.getChildCount() == 1){
                return response.getChild(0);
            }
            return response;
        }
        // Any other root tag is rejected, so a reply that parses as XML but lacks the wrapper
        // still reaches the error listener.
        throw new ApiException("Invalid response", "Response node expected");
    }

    public static void runOnMainThread(Runnable runnable) {
        // Always posts rather than running inline, so the runnable executes after the caller
        // returns even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    protected boolean isActivityAlive(Activity activity) {
        // A null activity counts as alive; internal callers such as onLoggedIn and refreshGcmToken
        // pass null so their listeners still fire.
        return activity == null || !activity.isDestroyed();
    }

    private String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /**
     * Every successful register or login stores 1 here before it saves the credentials.
     */
    public void saveVersionConsent(int versionConsent) {
        getPreferences().edit().putInt("KEYVERSIONSENT", versionConsent).apply();
    }

    // Stores the advertising id, or a random UUID when it is unavailable, then runs the callback.
    public void fetchAdvertisingId(final Runnable callback) {
        // The advertising id lookup blocks, so it runs in doInBackground; onPostExecute then runs
        // the callback on the main thread once the id is stored.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                // Any failure of the lookup is swallowed and leaves adInfo null, so the code falls
                // through to a random UUID.
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.getInstance());
                }
                catch (Exception e) {
                }

                String advertisingid = null;
                try {
                    if (adInfo != null)
                        advertisingid = adInfo.getId();
                }
                catch (Exception e) {
                }

                // Each call that cannot get an id stores a new random UUID, which replaces any
                // earlier KEYADID value.
                if (advertisingid == null){
                    advertisingid = UUID.randomUUID().toString();
                }
                getPreferences().edit().putString("KEYADID", advertisingid).apply();
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                callback.run();
            }
        }.execute();
    }

    public String getAdId() {
        return getPreferences().getString("KEYADID", null);
    }

    // The first call pins the current advertising id as the device's unique id.
    public String getUniqueId() {
        String uniqueId = getPreferences().getString("KEYUNIQUEID", null);
        if (uniqueId == null) {
            // If fetchAdvertisingId has not finished yet, getAdId returns null; putString with
            // null removes the key, so nothing is pinned and the next call tries again.
            uniqueId = getAdId();
            getPreferences().edit().putString("KEYUNIQUEID", uniqueId).apply();
        }
        return uniqueId;
    }

    /**
     * registerType=1 with a user name in the query and the password in the POST body. On success
     * it saves consent, the user id and the token, then fetches user info, then marks the session
     * logged in, and finally hands the register reply, not the user info, to successListener.
     */
    public void registerWithCredentials(final Activity activity, String userName, final String password, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        if (loggedIn) {
            // The refusal is posted instead of returned, so the caller always hears back through
            // errorListener after this method returns.
            runOnMainThread(new Runnable() {
                public void run() {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(new ApiException("ALREADY_LOGGED_IN", "Already logged in"));
                    }
                }
            });
            return;
        }
        String countryCode = getCountryCode();
        // The device id is the unique id with a "d:i:" prefix. Country, user name and device id
        // are URL-encoded, and appId is appended as is.
        final String url = baseUrl + "/register?registerType=1&country=" + Uri.encode(countryCode) + "&platform=google&version=1&userName=" + Uri.encode(userName) + "&appId=" + appId + "&deviceId=" + Uri.encode("d:i:" + getUniqueId());

        RetryStringRequest request = new RetryStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    final XmlNode node = parseResponse(new XmlNode(response));
                    saveVersionConsent(1);
                    // A missing userId or token attribute is saved as an empty string rather than
                    // aborting the registration.
                    String userId = node.getStringAttribute("userId", "");
                    String token = node.getStringAttribute("token", "");

                    saveUserId(userId);
                    saveToken(activity,token);

                    // fetchUserInfo reads the id and token back from preferences, so the two saves
                    // above must come first.
                    fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                        public void onResponse(XmlNode userInfo) {
                            // onLoggedIn runs whether or not the activity still exists; only the
                            // caller's listener is gated by isActivityAlive.
                            onLoggedIn();
                            runOnMainThread(new Runnable() {
                                public void run() {
                                    if (isActivityAlive(activity)) {
                                        successListener.onResponse(node);
                                    }
                                }
                            });
                        }
                    }, new Response.Listener<ApiException>() {
                        public void onResponse(final ApiException apiException) {
                            runOnMainThread(new Runnable() {
                                public void run() {
                                    if (isActivityAlive(activity)) {
                                        errorListener.onResponse(apiException);
                                    }
                                }
                            });
                        }
                    });
                } catch (ApiException error) {
                    runOnMainThread(new Runnable() {
                        public void run() {
                            if (isActivityAlive(activity)) {
                                errorListener.onResponse(error);
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every transport failure is reduced to one CONNECTION_ERROR with a fixed message;
                // the Volley error detail is dropped.
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        }) {
            // Sent in the form body, so the password stays out of the request address and its logs.
            @Override
            protected Map<String, String> getParams() {
                return Collections.singletonMap("password", password);
            }
        };
        requestQueue.add(request);
    }

    /**
     * registerType=4 sends no credentials, so the account is tied only to the device id; the
     * success path is the same as in registerWithCredentials.
     */
    public void registerAnonymously(final Activity activity, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        if (loggedIn) {
            runOnMainThread(new Runnable() {
                public void run() {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(new ApiException("ALREADY_LOGGED_IN", "Already logged in"));
                    }
                }
            });
            return;
        }
        String countryCode = getCountryCode();
        // The same URL shape as the other register calls but without userName, and it is sent as a
        // GET with no body.
        final String url = baseUrl + "/register?registerType=4&country=" + Uri.encode(countryCode) + "&platform=google&version=1&appId=" + appId + "&deviceId=" + Uri.encode("d:i:" + getUniqueId());
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    final XmlNode node = parseResponse(new XmlNode(response));
                    saveVersionConsent(1);
                    String userId = node.getStringAttribute("userId", "");
                    String token = node.getStringAttribute("token", "");

                    saveUserId(userId);
                    saveToken(activity,token);

                    fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                        public void onResponse(XmlNode userInfo) {
                            onLoggedIn();
                            runOnMainThread(new Runnable() {
                                public void run() {
                                    if (isActivityAlive(activity)) {
                                        successListener.onResponse(node);
                                    }
                                }
                            });
                        }
                    }, new Response.Listener<ApiException>() {
                        public void onResponse(final ApiException apiException) {
                            runOnMainThread(new Runnable() {
                                public void run() {
                                    if (isActivityAlive(activity)) {
                                        errorListener.onResponse(apiException);
                                    }
                                }
                            });
                        }
                    });
                } catch (ApiException error) {
                    runOnMainThread(new Runnable() {
                        public void run() {
                            if (isActivityAlive(activity)) {
                                errorListener.onResponse(error);
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * Runs onLogoutComplete only on a change from logged in to logged out, so repeated logouts
     * fire the hook once.
     */
    private void setLoggedOut() {
        if (!loggedIn) {
            return;
        }

        loggedIn = false;

        onLogoutComplete();
    }

    /**
     * The order matters. setLoggedOut runs first, so the hook sees the preferences before they are
     * wiped. The default push key is read before the clear and written back after it.
     * markLoggedInBefore comes after the clear so the flag survives.
     */
    public void logout() {
        setLoggedOut();
        LoginManager.getInstance().logOut();
        String defaultGcm = getDefaultGcm();
        // commit is synchronous, so the clear is finished before setDefaultGcm and
        // markLoggedInBefore write to the same file.
        getPreferences().edit().clear().commit();
        // GCMONSERVER is not restored, so after logout getGcmOnServer returns "" and the next
        // onLoggedIn sends the default key to the server again.
        if (defaultGcm != null) {
            setDefaultGcm(defaultGcm);
        }
        markLoggedInBefore();
        // Listeners registered before logout are dropped and must be added again to hear the next
        // login.
        clearListeners();
        BaseApplication.getInstance().refreshComponent();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(BaseApplication.getInstance());
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("Logout", null);
            // Clearing the analytics user id stops later events from being tied to the logged-out
            // account.
            firebaseAnalytics.setUserId(null);
        }
    }

    /**
     * No logged-in check is made. The setting name and the stored id and token go in the query,
     * and the value goes in the POST body.
     */
    public void updateUserSetting(final Activity activity, final String settingName, final String settingValue, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        final String url = baseUrl + "/updateUserInfo?userId=" + Uri.encode(getUserId()) + "&settingName=" + Uri.encode(settingName) + "&token=" + Uri.encode(getToken());
        RetryStringRequest request = new RetryStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode node = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(node);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        }) {
            // Sent in the form body, so a password set here stays out of the request address and its logs.
            @Override
            protected Map<String, String> getParams() {
                return Collections.singletonMap("settingValue", settingValue);
            }
        };
        requestQueue.add(request);
    }

    /**
     * registerType=3 with the password in the body. Unlike registerWithCredentials, its listeners
     * are called directly from the Volley callbacks instead of being posted through
     * runOnMainThread.
     */
    public void registerWithPassword(final Activity activity, String userName, final String password, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        if (loggedIn) {
            runOnMainThread(new Runnable() {
                public void run() {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(new ApiException("ALREADY_LOGGED_IN", "Already logged in"));
                    }
                }
            });
            return;
        }
        String countryCode = getCountryCode();
        final String url = baseUrl + "/register?registerType=3&country=" + Uri.encode(countryCode) + "&platform=google&version=1&userName=" + Uri.encode(userName) + "&appId=" + appId + "&deviceId=" + Uri.encode("d:i:" + getUniqueId());

        RetryStringRequest request = new RetryStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    final XmlNode node = parseResponse(new XmlNode(response));
                    saveVersionConsent(1);
                    String userId = node.getStringAttribute("userId", "");
                    String token = node.getStringAttribute("token", "");
                    saveUserId(userId);
                    saveToken(activity,token);
                    // The same order as the other registers: the credentials are saved, then user
                    // info is fetched, and only then do onLoggedIn and the success listener run.
                    fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                        public void onResponse(XmlNode userInfo) {
                            onLoggedIn();
                            if (isActivityAlive(activity)) {
                                successListener.onResponse(node);
                            }
                        }
                    }, new Response.Listener<ApiException>() {
                        public void onResponse(ApiException apiException) {
                            if (isActivityAlive(activity)) {
                                errorListener.onResponse(apiException);
                            }
                        }
                    });
                    return;
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                    return;
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        }) {
            // Sent in the form body, so the password stays out of the request address and its logs.
            @Override
            protected Map<String, String> getParams() {
                return Collections.singletonMap("password", password);
            }
        };
        requestQueue.add(request);
    }

    /**
     * registerType=6 passes the Facebook access token in the query string of a GET; it otherwise
     * follows the registerWithPassword flow.
     */
    public void loginWithFacebook(final Activity activity, String accessToken, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        if (loggedIn) {
            runOnMainThread(new Runnable() {
                public void run() {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(new ApiException("ALREADY_LOGGED_IN", "Already logged in"));
                    }
                }
            });
            return;
        }
        String countryCode = getCountryCode();
        // The access token is URL-encoded because provider tokens can hold characters that are
        // reserved in a query string.
        final String url = baseUrl + "/register?registerType=6&country=" + Uri.encode(countryCode) + "&platform=google&version=1&facebook=" + Uri.encode(accessToken) + "&appId=" + appId + "&deviceId=" + Uri.encode("d:i:" + getUniqueId());

        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    final XmlNode node = parseResponse(new XmlNode(response));
                    saveVersionConsent(1);
                    String userId = node.getStringAttribute("userId", "");
                    String token = node.getStringAttribute("token", "");
                    saveUserId(userId);
                    saveToken(activity,token);
                    fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                        public void onResponse(XmlNode userInfo) {
                            onLoggedIn();
                            if (isActivityAlive(activity)) {
                                successListener.onResponse(node);
                            }
                        }
                    }, new Response.Listener<ApiException>() {
                        public void onResponse(ApiException apiException) {
                            if (isActivityAlive(activity)) {
                                errorListener.onResponse(apiException);
                            }
                        }
                    });
                    return;
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                    return;
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * registerType=7 passes the Google access token in the query; the rest of the flow matches
     * loginWithFacebook.
     */
    public void loginWithGoogle(final Activity activity, String accessToken, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        if (loggedIn) {
            runOnMainThread(new Runnable() {
                public void run() {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(new ApiException("ALREADY_LOGGED_IN", "Already logged in"));
                    }
                }
            });
            return;
        }
        String countryCode = getCountryCode();
        final String url = baseUrl + "/register?registerType=7&country=" + Uri.encode(countryCode) + "&platform=google&version=1&google=" + Uri.encode(accessToken) + "&appId=" + appId + "&deviceId=" + Uri.encode("d:i:" + getUniqueId());

        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    final XmlNode node = parseResponse(new XmlNode(response));
                    saveVersionConsent(1);
                    String userId = node.getStringAttribute("userId", "");
                    String token = node.getStringAttribute("token", "");
                    saveUserId(userId);
                    saveToken(activity,token);
                    fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                        public void onResponse(XmlNode userInfo) {
                            onLoggedIn();
                            if (isActivityAlive(activity)) {
                                successListener.onResponse(node);
                            }
                        }
                    }, new Response.Listener<ApiException>() {
                        public void onResponse(ApiException apiException) {
                            if (isActivityAlive(activity)) {
                                errorListener.onResponse(apiException);
                            }
                        }
                    });
                    return;
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                    return;
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * registerType=5 creates the account from a signed purchase receipt and its signature, both
     * URL-encoded into the query.
     */
    public void registerWithReceipt(final Activity activity, String signedData,String signature, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        if (loggedIn) {
            runOnMainThread(new Runnable() {
                public void run() {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(new ApiException("ALREADY_LOGGED_IN", "Already logged in"));
                    }
                }
            });
            return;
        }
        String countryCode = getCountryCode();
        final String url = baseUrl + "/register?registerType=5&country=" + Uri.encode(countryCode) + "&platform=google&version=1&receiptData=" + Uri.encode(signedData) + "&signature=" + Uri.encode(signature) + "&appId=" + appId + "&deviceId=" + Uri.encode("d:i:" + getUniqueId());
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    final XmlNode node = parseResponse(new XmlNode(response));
                    saveVersionConsent(1);
                    String userId = node.getStringAttribute("userId", "");
                    String token = node.getStringAttribute("token", "");
                    saveUserId(userId);
                    saveToken(activity,token);
                    // As in the other register flows, a failure in fetchUserInfo goes to
                    // errorListener, and onLoggedIn is then never called, so the session stays
                    // logged out even though the credentials are stored.
                    fetchUserInfo(activity, new Response.Listener<XmlNode>() {
                        public void onResponse(XmlNode userInfo) {
                            onLoggedIn();
                            if (isActivityAlive(activity)) {
                                successListener.onResponse(node);
                            }
                        }
                    }, new Response.Listener<ApiException>() {
                        public void onResponse(ApiException apiException) {
                            if (isActivityAlive(activity)) {
                                errorListener.onResponse(apiException);
                            }
                        }
                    });
                } catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                    return;
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * Authenticates with the token alone, without a user id; internal callers pass a null activity
     * so their listeners always run.
     */
    public void setNotificationKey(final Activity activity, String gcmNotificationKey, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        String token = getToken();
        final String url = baseUrl + "/setNotificationKey?&notificationKey=" + Uri.encode(gcmNotificationKey) + "&token=" + Uri.encode(token);
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode node = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(node);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * Allowed only while logged out. It sends whatever user id and token are stored, along with
     * the email address, to the recovery endpoint.
     */
    public void recoverPassword(final Activity activity, String emailAddress, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        if (loggedIn) {
            runOnMainThread(new Runnable() {
                public void run() {
                    errorListener.onResponse(new ApiException("ALREADY_LOGGED_IN", "Already logged in"));
                }
            });
            return;
        }
        String userId = getUserId();
        String token = getToken();
        final String url = baseUrl + "/recoverPassword?userId=" + Uri.encode(userId) + "&token=" + Uri.encode(token) + "&emailAddress=" + Uri.encode(emailAddress);
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode node = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(node);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    private void clearListeners() {
        listeners.clear();
    }

    /**
     * No duplicate check is made, so adding the same listener twice notifies it twice on login.
     */
    public void addListener(AccountCallback listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Set at every logout and kept through the preference clear, so after the first logout it
     * stays true until app data is wiped.
     */
    public boolean wasLoggedInBefore() {
        return getPreferences().getBoolean("KEYLOGGEDINBEFORE", false);
    }

    public void markLoggedInBefore() {
        getPreferences().edit().putBoolean("KEYLOGGEDINBEFORE", true).apply();
    }

    public boolean isUserInfoFetched() {
        return userInfoFetched;
    }

    /**
     * Requires a stored token, so registration flows call it only after saveToken. A second call
     * while already logged in does nothing. onLoginComplete fires exactly once per login, on each
     * of the three paths below.
     */
    public void onLoggedIn() {
        if (loggedIn || getToken() == null) {
            return;
        }

        loggedIn = true;

        // Listeners are notified only on the first login of this session object.
        if (!userInfoFetched) {
            userInfoFetched = true;

            // Iterates by index over the live list, so a listener that adds another listener
            // during onLoggedIn also causes the new one to be visited.
            for (int i = 0; i < listeners.size(); i++) {
                AccountCallback listener = listeners.get(i).get();
                if (listener != null) {
                    listener.onLoggedIn();
                }
            }
        }

        final String gcm = getDefaultGcm();
        // A key is sent only when it differs from the last one the server acknowledged. For
        // example, DEFAULTGCM "abc" with GCMONSERVER "" sends "abc", and success stores "abc" so
        // the next login skips the call.
        if (gcm != null && !gcm.equals(getGcmOnServer())) {
            setNotificationKey(null, gcm, new Response.Listener<XmlNode>() {
                @Override
                public void onResponse(XmlNode xmlNode) {
                    saveGcmOnServer(gcm);
                    onLoginComplete();
                }
            }, new Response.Listener<ApiException>() {
                @Override
                public void onResponse(ApiException error) {
                    // A failed key upload still completes the login; GCMONSERVER stays unchanged,
                    // so the next login or refreshGcmToken tries again.
                    onLoginComplete();
                }
            });
        }
        else {
            onLoginComplete();
        }
    }

    protected void onLoginComplete() {
    }

    protected void onLogoutComplete() {
    }

    /**
     * Asks Firebase for the current instance token and uploads it only when it differs from
     * GCMONSERVER. Failures are logged or ignored, and DEFAULTGCM is not updated here.
     */
    public void refreshGcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("avengine", "getInstanceId failed", task.getException());
                    return;
                }

                final String token = task.getResult().getToken();
                // Comparing against GCMONSERVER, which defaults to "", means a first token is
                // always sent, and an unchanged one costs no request.
                if (token != null && !token.equals(getGcmOnServer())) {
                    setNotificationKey(null, token, new Response.Listener<XmlNode>() {
                        @Override
                        public void onResponse(XmlNode xmlNode) {
                            saveGcmOnServer(token);
                        }
                    }, new Response.Listener<ApiException>() {
                        @Override
                        public void onResponse(ApiException error) {
                        }
                    });
                }
            }
        });
    }

    /**
     * DEFAULTGCM holds the key the app wants registered, and GCMONSERVER holds the last key the
     * server confirmed; only the first is kept across logout.
     */
    public String getDefaultGcm() {
        return getPreferences().getString("DEFAULTGCM", null);
    }

    public void setDefaultGcm(String gcm) {
        getPreferences().edit().putString("DEFAULTGCM", gcm).apply();
    }

    public void saveGcmOnServer(String gcm) {
        getPreferences().edit().putString("GCMONSERVER", gcm).apply();
    }

    public String getGcmOnServer() {
        // Defaults to "" rather than null, so callers can compare a token with equals without a
        // null check.
        return getPreferences().getString("GCMONSERVER", "");
    }

    /**
     * Returns 0 until a getUserInfo reply has arrived; after that it holds the time of the last
     * reply in epoch milliseconds.
     */
    public long getUserInfoTimestamp() {
        return getPreferences().getLong("KEYUSERINFOTIMESTAMP", 0);
    }

    /**
     * Caches the parsed node through saveUserInfo, which also broadcasts it, before calling
     * successListener with the same node.
     */
    public void fetchUserInfo(final Activity activity, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        String userId = getUserId();
        String token = getToken();
        final String url = baseUrl + "/getUserInfo?vpn=true&userId=" + Uri.encode(userId) + "&token=" + Uri.encode(token);
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                // Stamped before parsing, so a reply that carries a server Error still updates the
                // timestamp even though no user info is saved.
                getPreferences().edit().putLong("KEYUSERINFOTIMESTAMP", System.currentTimeMillis()).apply();
                try {
                    XmlNode userInfo = parseResponse(new XmlNode(response));
                    saveUserInfo(userInfo);
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(userInfo);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * Attaches a purchase receipt and signature to the existing account identified by the stored
     * user id and token.
     */
    public void addReceipt(final Activity activity, String receiptData, String signature, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException>errorListener) {
        String userId = getUserId();
        String token = getToken();
        final String url = baseUrl + "/addReceipt?userId=" + Uri.encode(userId) + "&platform=google&receiptData=" + Uri.encode(receiptData) + "&signature=" + Uri.encode(signature) + "&token=" + Uri.encode(token);
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode data = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(data);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * The URL is built in steps: subscription=true is added only when forSubscription is set, and
     * the currency parameter only when currency is not null.
     */
    public void getAvailableProducts(final Activity activity, boolean forSubscription, String currency, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        String userId = getUserId();
        String token = getToken();
        String url = baseUrl + "/getAvailableProducts?userId=" + Uri.encode(userId) + "&token=" + Uri.encode(token) + "&platform=google";
        if (forSubscription) {
            url += "&subscription=true";
        }
        if(currency != null) {
            url += "&number=" + Uri.encode(currency);
        }
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode data = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(data);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * A plain authenticated GET; the parsed reply goes to the listener unchanged and nothing is
     * cached.
     */
    public void getReferralCode(final Activity activity, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        String userId = getUserId();
        String token = getToken();
        final String url = baseUrl + "/getUserReferralCode?vpn=true&userId=" + Uri.encode(userId) + "&token=" + Uri.encode(token);
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode data = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(data);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * The code is URL-encoded into the query along with the stored credentials; the server's reply
     * is passed through parseResponse and reported as is.
     */
    public void submitCode(String code, final Activity activity, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        String userId = getUserId();
        String token = getToken();
        final String url = baseUrl + "/userSubmitCode?vpn=true&userId=" + Uri.encode(userId) + "&token=" + Uri.encode(token) + "&code=" + Uri.encode(code);
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode data = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(data);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * Another authenticated GET in the same pattern; this class stores nothing from the reply.
     */
    public void checkIn(final Activity activity, final Response.Listener<XmlNode> successListener, final Response.Listener<ApiException> errorListener) {
        String userId = getUserId();
        String token = getToken();
        final String url = baseUrl + "/checkIn?vpn=true&userId=" + Uri.encode(userId) + "&token=" + Uri.encode(token);
        RetryStringRequest request = new RetryStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            public void onResponse(String response) {
                try {
                    XmlNode data = parseResponse(new XmlNode(response));
                    if (isActivityAlive(activity)) {
                        successListener.onResponse(data);
                    }
                }
                catch (ApiException error) {
                    if (isActivityAlive(activity)) {
                        errorListener.onResponse(error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if (isActivityAlive(activity)) {
                    errorListener.onResponse(new ApiException("CONNECTION_ERROR", "Network error, please try again later."));
                }
            }
        });
        requestQueue.add(request);
    }

    /**
     * Empty hooks that subclasses may override to follow their host's start and stop.
     */
    public void onStart(){

    }

    public void onStop(){

    }
}
