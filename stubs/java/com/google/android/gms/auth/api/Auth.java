package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in, which is not rebuilt here. The sign-in screen is the host's: the
 * result Intent it hands back carries the id token in the EXTRA_ID_TOKEN extra, and no token
 * means no success.
 */
public class Auth {
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return new GoogleSignInResult(data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN));
        }

        public SignOut signOut(GoogleApiClient client) {
            return new SignOut();
        }
    }

    public static class SignOut {
        public void setResultCallback(ResultCallback<Status> callback) {
            // The callback runs before setResultCallback returns, while Play services calls back
            // once sign-out has finished.
            callback.onResult(new Status());
        }
    }
}
