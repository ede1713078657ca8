/*
 * Decides how the user gets into the app, then hands off to MainActivity. Once the advertising id
 * fetch finishes, it binds the Play billing service and, if a subscription purchase is found,
 * registers with that receipt. Otherwise ensureLoggedIn tries an anonymous registration, and when
 * that fails or an earlier login is recorded, it wires up Google, Facebook and username/password
 * sign-in. The sign-in callbacks re-enable the input views, most log a Firebase event, and each
 * success opens MainActivity and finishes this activity. Google results return through
 * onActivityResult under request code 14256, and other results go to the Facebook callback
 * manager.
 */
package com.valnotec.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.vending.billing.IInAppBillingService;
import com.engine.core.AccountSession;
import com.engine.core.BaseApplication;
import com.engine.core.XmlNode;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class SignupOrLoginActivity extends BaseActivity {
    private LoginButton facebookLoginButton;
    private AppCompatButton loginButton;
    private TextView passwordView;

    private TextView errorView;
    private TextView userNameView;
    private TextView changeModeView;
    private View forgotPasswordView;
    /**
     * Created in setupSocialLogins; onActivityResult forwards every non-Google result to it, so it
     * stays null until the login options have been set up.
     */
    CallbackManager facebookCallbackManager;
    /**
     * Built in setupSocialLogins; used to create the Google sign-in intent and to sign out after
     * the server rejects a Google token.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Set only when the billing service connects; onDestroy checks it against null to decide
     * whether to unbind.
     */
    private IInAppBillingService billingService;
    /**
     * Created once in initViews; the null check there keeps a repeated call from binding a second
     * time.
     */
    private ServiceConnection billingConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ai_layout_login_signup);

        // The views get their listeners only after the advertising id fetch completes and runs
        // this callback; until then the layout is shown but nothing is wired.
        AVVPNApplication.getApp().getComponent().fetchAdvertisingId(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        });
    }

    private void initViews() {
        forgotPasswordView = findViewById(R.id.forgotPasswordButton);
        changeModeView = (TextView) findViewById(R.id.changeSignupMode);
        loginButton = (AppCompatButton) findViewById(R.id.signupLoginButton);
        userNameView = (TextView) findViewById(R.id.userNameTxt);
        passwordView = (TextView) findViewById(R.id.passwordTxt);
        errorView = (TextView) findViewById(R.id.errorMessage);
        // The error text stays hidden until a login callback reports a failure.
        errorView.setVisibility(View.GONE);

        // A recorded earlier login skips the purchase check, and ensureLoggedIn then just shows
        // the login options.
        if (AVVPNApplication.getInstance().getComponent().wasLoggedInBefore()) {
            ensureLoggedIn();
            return;
        }

        if (billingConnection == null) {
            billingConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Stub.asInterface wraps the binder in the AIDL billing interface.
                    SignupOrLoginActivity.this.billingService = IInAppBillingService.Stub.asInterface(service);

                    // Runs at once, on the thread that delivered onServiceConnected; every exit
                    // that doesn't register with a receipt falls back to ensureLoggedIn.
                    new Runnable() {
                        @Override
                        public void run() {
                            if (SignupOrLoginActivity.this.billingService == null) {
                                ensureLoggedIn();
                                return;
                            }

                            try {
                                // Asks billing API version 3 for the subscriptions ("subs") owned
                                // for this package; the null continuation token requests the first
                                // page.
                                Bundle ownedItems = SignupOrLoginActivity.this.billingService.getPurchases(3, getPackageName(), "subs", null);
                                int response = ownedItems.getInt("RESPONSE_CODE");
                                // Response code 0 is the billing API's OK result; any other code
                                // falls back to ensureLoggedIn.
                                if (response == 0) {
                                    ArrayList<String> ownedSkus =
                                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                                    ArrayList<String> mySkuSignatures =
                                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                                    // No owned subscription means there is no receipt to register
                                    // with.
                                    if (ownedSkus.size() == 0) {
                                        ensureLoggedIn();
                                        return;
                                    }

                                    // Only the first owned subscription is used; its purchase data
                                    // and its signature sit at the same index in the two parallel
                                    // lists.
                                    String purchaseData = ownedSkus.get(0);
                                    String signature = mySkuSignatures.get(0);

                                    // Sends the receipt to the server. On success the user goes to
                                    // MainActivity with a toast saying they were signed in to
                                    // their existing account; on any API error the flow drops back
                                    // to ensureLoggedIn.
                                    BaseApplication.getInstance().getComponent().registerWithReceipt(
                                            SignupOrLoginActivity.this, purchaseData, signature,
                                            new Response.Listener<XmlNode>() {
                                                @Override
                                                public void onResponse(XmlNode response) {
                                                    mFirebaseAnalytics.logEvent("Login_Success", null);
                                                    // setUserId uses the user id the component holds
                                                    // after registering, so later analytics events carry
                                                    // that account.
                                                    mFirebaseAnalytics.setUserId(BaseApplication.getInstance().getComponent().getUserId());
                                                    userNameView.setEnabled(true);
                                                    passwordView.setEnabled(true);
                                                    loginButton.setEnabled(true);
                                                    changeModeView.setEnabled(true);
                                                    forgotPasswordView.setEnabled(true);
                                                    openMainActivity();
                                                    Toast.makeText(SignupOrLoginActivity.this, "You have been automatically signed in to your existing account.", Toast.LENGTH_LONG).show();
                                                }
                                            },
                                            new Response.Listener<AccountSession.ApiException>() {
                                                @Override
                                                public void onResponse(AccountSession.ApiException response) {
                                                    ensureLoggedIn();
                                                }
                                            });
                                } else {
                                    ensureLoggedIn();
                                }
                            } catch (RemoteException e) {
                                ensureLoggedIn();
                            }
                        }
                    }.run();
                }
            };

            // Explicit bind intent for the billing service; setPackage limits it to the Play Store
            // package.
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // The bar covers the wait for the connection; ensureLoggedIn hides it again.
            showLoadingBar(R.id.loadingPanel);
            // bindService returns false when the service can't be bound, and then the purchase
            // check is skipped entirely.
            if (!bindService(
                    serviceIntent,
                    billingConnection,
                    Context.BIND_AUTO_CREATE)) {
                ensureLoggedIn();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // billingService is set only after a successful connection, so an activity that never
        // connected skips the unbind.
        if (billingService != null) {
            unbindService(billingConnection);
        }
    }

    /**
     * Chooses between anonymous registration and the visible login options. Without a recorded
     * earlier login, it registers anonymously and goes to MainActivity on success. On failure it
     * calls markLoggedInBefore and shows the login options. With a recorded login it shows the
     * options directly.
     */
    void ensureLoggedIn() {
        // Clears any bar left by the billing check; the anonymous branch shows it again for its
        // own request.
        hideLoadingBar(R.id.loadingPanel);
        if (!AVVPNApplication.getInstance().getComponent().wasLoggedInBefore()) {
            showLoadingBar(R.id.loadingPanel);
            AVVPNApplication.getInstance().getComponent().registerAnonymously(SignupOrLoginActivity.this,
                    new Response.Listener<XmlNode>() {
                        @Override
                        public void onResponse(XmlNode response) {
                            hideLoadingBar(R.id.loadingPanel);
                            openMainActivity();
                        }
                    },
                    new Response.Listener<AccountSession.ApiException>() {
                        @Override
                        public void onResponse(AccountSession.ApiException response) {
                            hideLoadingBar(R.id.loadingPanel);
                            AVVPNApplication.getInstance().getComponent().markLoggedInBefore();
                            setupSocialLogins();
                        }
                    });
        } else {
            setupSocialLogins();
        }
    }

    /**
     * Wires Google and Facebook sign-in, the login/sign-up toggle, the submit and forgot-password
     * buttons, and tries an automatic Facebook login when a token is already cached. It is reached
     * only from ensureLoggedIn, after the anonymous path is ruled out.
     */
    private void setupSocialLogins() {
        // Requests the email and an ID token; the ID token is what onActivityResult sends to the
        // server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();
        SignInButton googleButton = (SignInButton) findViewById(R.id.google_sign_in_button);
        // If building the client or wiring the button throws, the Google button is made invisible,
        // which keeps its layout space, and Facebook setup continues.
        try {
            // enableAutoManage ties the client's connect and disconnect to this activity's
            // lifecycle.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            Log.d("SignupOrLogin", "Failed to connect to google api client");
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            googleButton.setSize(SignInButton.SIZE_WIDE);
            googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    // 14256 is the request code onActivityResult uses to tell Google results from
                    // all others.
                    startActivityForResult(signInIntent, 14256);
                }
            });
        } catch (Exception e) {
            // Keep hidden
            googleButton.setVisibility(View.INVISIBLE);
        }

        facebookLoginButton = (LoginButton) findViewById(R.id.facebookLoginButton);
        // Only the email permission is requested from Facebook.
        facebookLoginButton.setReadPermissions("email");

        // Callback registration
        facebookCallbackManager = CallbackManager.Factory.create();
        // The Facebook token is sent to the server. A server-side failure shows the message and
        // logs out of Facebook, clearing the cached token that the automatic login below would
        // otherwise reuse.
        facebookLoginButton.registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                BaseApplication.getInstance().getComponent().loginWithFacebook(SignupOrLoginActivity.this, token.getToken(),
                        new Response.Listener<XmlNode>() {
                            @Override
                            public void onResponse(XmlNode response) {
                                mFirebaseAnalytics.logEvent("Login_Success", null);
                                mFirebaseAnalytics.setUserId(BaseApplication.getInstance().getComponent().getUserId());
                                userNameView.setEnabled(true);
                                passwordView.setEnabled(true);
                                loginButton.setEnabled(true);
                                changeModeView.setEnabled(true);
                                forgotPasswordView.setEnabled(true);
                                openMainActivity();
                            }
                        },
                        new Response.Listener<AccountSession.ApiException>() {
                            @Override
                            public void onResponse(AccountSession.ApiException response) {
                                Log.d("login", response.getMessage());
                                mFirebaseAnalytics.logEvent("Login_Failed", null);
                                userNameView.setEnabled(true);
                                passwordView.setEnabled(true);
                                loginButton.setEnabled(true);
                                changeModeView.setEnabled(true);
                                forgotPasswordView.setEnabled(true);
                                errorView.setVisibility(View.VISIBLE);
                                errorView.setText(response.getMessage());
                                LoginManager.getInstance().logOut();
                            }
                        });
            }

            @Override
            public void onCancel() {
                // Cancel only logs; the inputs and the error view are left as they are.
                Log.d("facebookLoginCancel", "Login cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // A Facebook-side error is shown and logged as Login_Failed without any server
                // call.
                Log.d("login", error.getMessage());
                mFirebaseAnalytics.logEvent("Login_Failed", null);
                userNameView.setEnabled(true);
                passwordView.setEnabled(true);
                loginButton.setEnabled(true);
                changeModeView.setEnabled(true);
                forgotPasswordView.setEnabled(true);
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(error.getMessage());
            }
        });

        // A cached Facebook token means an earlier Facebook sign-in, so the server login is tried
        // at once without a tap.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Log.d("facebookLogin", "Already logged in");
            BaseApplication.getInstance().getComponent().loginWithFacebook(SignupOrLoginActivity.this, accessToken.getToken(),
                    new Response.Listener<XmlNode>() {
                        @Override
                        public void onResponse(XmlNode response) {
                            mFirebaseAnalytics.logEvent("Login_Success", null);
                            mFirebaseAnalytics.setUserId(BaseApplication.getInstance().getComponent().getUserId());

                            userNameView.setEnabled(true);
                            passwordView.setEnabled(true);
                            loginButton.setEnabled(true);
                            changeModeView.setEnabled(true);
                            forgotPasswordView.setEnabled(true);
                            openMainActivity();
                        }
                    },
                    new Response.Listener<AccountSession.ApiException>() {
                        @Override
                        public void onResponse(AccountSession.ApiException response) {
                            Log.d("login", response.getMessage());
                            mFirebaseAnalytics.logEvent("Login_Failed", null);

                            userNameView.setEnabled(true);
                            passwordView.setEnabled(true);
                            loginButton.setEnabled(true);
                            changeModeView.setEnabled(true);
                            forgotPasswordView.setEnabled(true);
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(response.getMessage());
                            LoginManager.getInstance().logOut();
                        }
                    });
        }

        // Starts in login mode; submitCredentials later reads the button label to choose between
        // login and sign-up.
        changeModeView.setText(getString(R.string.new_user_signup_for_free));
        loginButton.setText(getString(R.string.login));
        changeModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode lives only in the label text. Showing already_an_existing_user means
                // sign-up mode, so a tap switches to login, and any other text switches to
                // sign-up.
                if (changeModeView.getText().equals(getString(R.string.already_an_existing_user))) {
                    changeModeView.setText(getString(R.string.new_user_signup_for_free));
                    loginButton.setText(getString(R.string.login));
                } else {
                    changeModeView.setText(getString(R.string.already_an_existing_user));
                    loginButton.setText(getString(R.string.sign_up));
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCredentials();
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SignupOrLoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // In debug mode the fields get fixed test credentials and are submitted automatically
        // after 500 ms.
        if (AccountSession.isDebugMode()) {
            userNameView.setText("mtest");
            passwordView.setText("password");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitCredentials();
                }
            }, 500);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 14256) {
            // getSignInResultFromIntent parses the returned intent; only a successful result
            // carries the account and its ID token.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.d("LoginOrSignup", "handleSignInResult:" + result.isSuccess());
            if (result.isSuccess()) {
                String idToken = result.getSignInAccount().getIdToken();

                BaseApplication.getInstance().getComponent().loginWithGoogle(SignupOrLoginActivity.this, idToken,
                        new Response.Listener<XmlNode>() {
                            @Override
                            public void onResponse(XmlNode response) {
                                mFirebaseAnalytics.logEvent("Login_Success", null);
                                mFirebaseAnalytics.setUserId(BaseApplication.getInstance().getComponent().getUserId());
                                userNameView.setEnabled(true);
                                passwordView.setEnabled(true);
                                loginButton.setEnabled(true);
                                changeModeView.setEnabled(true);
                                forgotPasswordView.setEnabled(true);
                                openMainActivity();
                            }
                        },
                        new Response.Listener<AccountSession.ApiException>() {
                            @Override
                            public void onResponse(AccountSession.ApiException response) {
                                Log.d("login", response.getMessage());
                                mFirebaseAnalytics.logEvent("Login_Failed", null);
                                userNameView.setEnabled(true);
                                passwordView.setEnabled(true);
                                loginButton.setEnabled(true);
                                changeModeView.setEnabled(true);
                                forgotPasswordView.setEnabled(true);
                                errorView.setVisibility(View.VISIBLE);
                                errorView.setText(response.getMessage());

                                // After a rejected Google token, the Google client is signed out
                                // as well; any exception from that is ignored and the status
                                // callback does nothing.
                                try {
                                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(Status status) {

                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        });
            }
        } else {
            // Any other request code is handed to the Facebook callback manager, which delivers
            // the result to the callback registered in setupSocialLogins.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Disables every input while the request runs, so it can't be sent twice; each callback hides
     * the bar and re-enables them.
     */
    private void submitCredentials() {
        showLoadingBar(R.id.loadingPanel);
        errorView.setVisibility(View.GONE);
        loginButton.setEnabled(false);
        userNameView.setEnabled(false);
        passwordView.setEnabled(false);
        changeModeView.setEnabled(false);
        forgotPasswordView.setEnabled(false);

        // Login label calls registerWithPassword and logs Login_Success or Login_Failed. Otherwise
        // the sign-up label was showing, so it calls registerWithCredentials, which logs
        // Signup_Success and no event on failure.
        if (loginButton.getText().equals(getString(R.string.login))) {
            BaseApplication.getInstance().getComponent().registerWithPassword(SignupOrLoginActivity.this,
                    userNameView.getText().toString(), passwordView.getText().toString(),
                    new Response.Listener<XmlNode>() {
                        @Override
                        public void onResponse(XmlNode response) {
                            hideLoadingBar(R.id.loadingPanel);
                            mFirebaseAnalytics.logEvent("Login_Success", null);
                            mFirebaseAnalytics.setUserId(BaseApplication.getInstance().getComponent().getUserId());

                            userNameView.setEnabled(true);
                            passwordView.setEnabled(true);
                            loginButton.setEnabled(true);
                            changeModeView.setEnabled(true);
                            forgotPasswordView.setEnabled(true);
                            openMainActivity();
                        }
                    },
                    new Response.Listener<AccountSession.ApiException>() {
                        @Override
                        public void onResponse(AccountSession.ApiException response) {
                            hideLoadingBar(R.id.loadingPanel);
                            Log.d("login", response.getMessage());
                            mFirebaseAnalytics.logEvent("Login_Failed", null);
                            userNameView.setEnabled(true);
                            passwordView.setEnabled(true);
                            loginButton.setEnabled(true);
                            changeModeView.setEnabled(true);
                            forgotPasswordView.setEnabled(true);
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(response.getMessage());
                        }
                    });
        } else {
            BaseApplication.getInstance().getComponent().registerWithCredentials(SignupOrLoginActivity.this,
                    userNameView.getText().toString(), passwordView.getText().toString(),
                    new Response.Listener<XmlNode>() {
                        @Override
                        public void onResponse(XmlNode response) {
                            hideLoadingBar(R.id.loadingPanel);
                            mFirebaseAnalytics.logEvent("Signup_Success", null);
                            mFirebaseAnalytics.setUserId(BaseApplication.getInstance().getComponent().getUserId());

                            loginButton.setEnabled(true);
                            userNameView.setEnabled(true);
                            passwordView.setEnabled(true);
                            changeModeView.setEnabled(true);
                            forgotPasswordView.setEnabled(true);
                            openMainActivity();
                        }
                    },
                    new Response.Listener<AccountSession.ApiException>() {
                        @Override
                        public void onResponse(AccountSession.ApiException response) {
                            hideLoadingBar(R.id.loadingPanel);
                            Log.d("signup", response.getMessage());
                            loginButton.setEnabled(true);
                            userNameView.setEnabled(true);
                            passwordView.setEnabled(true);
                            changeModeView.setEnabled(true);
                            forgotPasswordView.setEnabled(true);
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(response.getMessage());
                        }
                    });
        }
    }

    /**
     * finish removes this screen from the back stack, so Back from MainActivity doesn't return
     * here.
     */
    private void openMainActivity() {
        Intent intent = new Intent(SignupOrLoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
