/*
 * Stand-in for the Facebook SDK (not served by any registry): AccessToken, the token of the
 * logged-in Facebook user; the current one is kept in memory for the process.
 */
package com.facebook;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /** null logs the user out. */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "AccessToken{token=" + token + "}";
    }
}
