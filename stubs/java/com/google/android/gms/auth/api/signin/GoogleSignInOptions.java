package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options (sign-in can't be had here): f is the default sign-in,
 * b() asks for the email and a(clientId) for an id token for that client.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions f = new GoogleSignInOptions(false, null);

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

        public Builder b() {
            email = true;
            return this;
        }

        public Builder a(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email, clientId);
        }
    }
}
