package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a Google sign-in result: a success only when an id token came back.
 */
public class GoogleSignInResult {

    public static class Account {
        private final String idToken;

        Account(String idToken) {
            this.idToken = idToken;
        }

        public String getIdToken() {
            return idToken;
        }
    }

    private final String idToken;

    public GoogleSignInResult(String idToken) {
        this.idToken = idToken;
    }

    public boolean isSuccess() {
        // A sign-in with no id token fails here, unlike in Play services.
        return idToken != null;
    }

    public Account getSignInAccount() {
        return idToken == null ? null : new Account(idToken);
    }
}
