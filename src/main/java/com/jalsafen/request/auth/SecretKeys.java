package com.jalsafen.request.auth;

import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Secret keys of the client used in the Perk requests. This class serves as a wrapper to store all the secret keys that are used for making
 * various requests to Perk servers.
 */
@Keep @KeepName @KeepPublicClassMembers
public class SecretKeys {

    /**
     * apiSecretKey signs API requests in AuthorizationHelper. AuthRequest sends
     * authProductIdentifier and only one of the two auth secrets, chosen by environment.
     */
    public final String apiSecretKey;
    public final String authClientId;
    public final String authDevSecretKey;
    public final String authProductIdentifier;
    public final String authProdSecretKey;
    public final String userAgentProductIdentifier;

    /**
     * Creates an instance of this wrapper class with the given parameters.
     *
     * @param apiSecretKey API secret key that will be used for authorization header of API requests.
     * @param authClientId Authorization client ID.
     * @param authProductIdentifier Authorization product ID that will be used for authorization API requests.
     * @param authProdSecretKey Authorization secret key for the production environment.
     * @param authDevSecretKey Authorization secret key for the development environment.
     * @param userAgentProductIdentifier Product identifier for the User-Agent header.
     */
    public SecretKeys(@NonNull final String apiSecretKey, @NonNull final String authClientId, @NonNull final String authProductIdentifier,
        @NonNull final String authProdSecretKey, @NonNull final String authDevSecretKey, @NonNull final String userAgentProductIdentifier) {

        // The constructor's argument order differs from the field order: the production secret
        // comes before the development secret. Both are Strings, so swapped arguments compile and
        // silently send the other environment's secret.
        this.apiSecretKey = apiSecretKey;
        this.authClientId = authClientId;
        this.authProductIdentifier = authProductIdentifier;
        this.authProdSecretKey = authProdSecretKey;
        this.authDevSecretKey = authDevSecretKey;
        this.userAgentProductIdentifier = userAgentProductIdentifier;
    }
}
