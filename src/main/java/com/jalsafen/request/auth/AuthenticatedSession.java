package com.jalsafen.request.auth;

import com.google.gson.annotations.SerializedName;
import com.jalsafen.request.model.Data;

/**
 * OAuth session returned by the Perk Auth API and stored as JSON.
 */
public class AuthenticatedSession extends Data {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("token_type")
    private String tokenType;
    /**
     * Lifetime of the access token in seconds, relative to the time the session was received.
     */
    @SerializedName("expires_in")
    private long expiresIn;
    /**
     * Absolute expiry time in milliseconds, set by {@link #normalize()}.
     */
    @SerializedName("expires_at")
    private long expiresAt;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    /**
     * Turns the relative lifetime into an absolute expiry time, so a stored session can tell
     * later whether it has expired.
     */
    void normalize() {
        expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
    }

    public boolean isTokenExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
