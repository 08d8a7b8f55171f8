package com.jalsafen.request.auth;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the Perk authentication request type for refreshing an existing authenticated session.
 *
 * @see Gson
 */
class RefreshRequest extends AuthRequest {

    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("refresh_token")
    private String refreshToken;

    /**
     * Uses the refresh_token grant. The token comes from the currently stored session.
     */
    RefreshRequest(@NonNull final Context context, @NonNull final String refreshToken) {

        super(context, AuthRequest.GrantType.REFRESH_TOKEN);
        this.refreshToken = refreshToken;
    }
}
