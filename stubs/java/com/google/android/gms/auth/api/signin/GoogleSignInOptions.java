package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options (sign-in can't be had here): DEFAULT_SIGN_IN is the default sign-in,
 * requestEmail() asks for the email and requestIdToken(clientId) for an id token for that client.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);

    final boolean email;
    final String clientId;

    GoogleSignInOptions(boolean email, String clientId) {
        this.email = email;
        this.clientId = clientId;
    }

    public static class Builder {
        private boolean email;
        private String clientId;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
            clientId = options.clientId;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestIdToken(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, clientId);
        }
    }
}
