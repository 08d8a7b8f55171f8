/*
 * Builds the client fields that every auth API request body shares, in one constructor. Subclasses
 * call super with their grant type and then set their own fields. Each field carries its JSON key
 * through @SerializedName. Construction reads the client keys and the current environment, and it
 * throws IllegalStateException instead of building a body that lacks them.
 */
package com.jalsafen.request.auth;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.jalsafen.request.util.EnvironmentUtil;

import java.io.Serializable;
import java.util.Locale;

import proguard.annotation.Keep;

/**
 * Base class which handles client information of the Perk Auth API.
 * All other Auth API request types should inherit from this class.
 */
@Keep
abstract class AuthRequest implements Serializable {

    /**
     * Each constant's name becomes the grant_type value, so renaming a constant changes what is
     * sent.
     */
    enum GrantType {

        PASSWORD,
        REFRESH_TOKEN,
        SOCIAL
    }

    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("product_identifier")
    private final String productIdentifier;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("client_id")
    private final String clientId;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("grant_type")
    private final String grantType;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("client_secret")
    private final String clientSecret;

    AuthRequest(@NonNull final Context context, @NonNull final GrantType grantType) {

        // This is null when the application context cannot supply keys; AuthorizationHelper caches
        // the keys after the first successful lookup.
        final SecretKeys secretKeys = AuthorizationHelper.INSTANCE.getSecretKeys(context);
        if (secretKeys == null) {
            throw new IllegalStateException("Secret keys for the application or library are not available.");
        }

        this.clientId = secretKeys.authClientId;
        this.productIdentifier = secretKeys.authProductIdentifier;
        final EnvironmentUtil.Environment environment = EnvironmentUtil.INSTANCE.getCurrentEnvironment(context);
        // Only DEV and PROD have a client secret, so any other environment fails construction.
        switch (environment) {

            case DEV:
                clientSecret = secretKeys.authDevSecretKey;
                break;

            case PROD:
                clientSecret = secretKeys.authProdSecretKey;
                break;

            default:
                throw new IllegalStateException("Secret key is not available for environment: " + environment);
        }
        // A fixed locale keeps the lowercasing independent of the device language: REFRESH_TOKEN
        // becomes "refresh_token".
        this.grantType = grantType.name().toLowerCase(Locale.ENGLISH);
    }
}
