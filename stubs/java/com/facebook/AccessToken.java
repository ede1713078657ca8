package com.facebook;

/**
 * Stand-in for Facebook's access token (Facebook login is not rebuilt here). The current token is
 * the one the last successful login handed back, until logOut.
 */
public class AccessToken {
    /**
     * The token is held only in memory, while Facebook's SDK keeps it across restarts.
     */
    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }
}
