/*
 * Builds the body for a social-network login: the shared client fields with grant type "social",
 * plus the network name, the network's access token and its expiration string. The token and the
 * expiration are sent unchanged.
 */
package com.jalsafen.request.auth;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * Represents the Perk social authentication request type.
 *
 * @see Gson
 */
class SocialAuthRequest extends AuthRequest {

    /**
     * The lowercased constant name becomes the network value, so FACEBOOK is sent as "facebook".
     */
    enum SocialNetwork {

        FACEBOOK
    }

    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("network")
    private String network;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("access_token")
    private String accessToken;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("expiration")
    private String expiration;

    SocialAuthRequest(@NonNull final Context context, @NonNull final SocialNetwork socialNetwork, @NonNull final String accessToken,
        @NonNull final String expiration) {

        super(context, AuthRequest.GrantType.SOCIAL);

        this.network = socialNetwork.name().toLowerCase(Locale.ENGLISH);
        this.accessToken = accessToken;
        this.expiration = expiration;
    }
}
