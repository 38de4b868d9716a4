package com.nortarel.app.Model;

/**
 * The API token pair. expiresIn is an absolute time in milliseconds (the moment the access token
 * stops being valid), not the server's lifetime in seconds; Utility.isTokenExpired compares it
 * with the clock.
 */
public class Authentication {
    private String accessToken;
    private long expiresIn;
    private String tokenType;
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
