// Stand-in for the Facebook SDK's AccessToken: the current token is the one the last successful
// login returned, until LoginManager.logOut clears it.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;
    private final String token;
    private final String userId;
    private final long expiresAtMillis;

    public AccessToken(String token, String userId, long expiresAtMillis) {
        this.token = token;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
    }

    public static AccessToken getCurrentAccessToken() { return current; }
    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    public boolean isExpired() { return System.currentTimeMillis() >= expiresAtMillis; }
    public String getUserId() { return userId; }
    public String getToken() { return token; }
}
