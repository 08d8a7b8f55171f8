/*
 * Builds the body for an email login: the shared client fields with grant type "password", plus
 * the caller's email under the "username" key and the password.
 */
package com.jalsafen.request.auth;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the Perk email authentication request type.
 *
 * @see Gson
 */
class PasswordRequest extends AuthRequest {

    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("username")
    private String username;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("password")
    private String password;

    PasswordRequest(@NonNull final Context context, @NonNull final String email, @NonNull final String password) {

        super(context, AuthRequest.GrantType.PASSWORD);
        this.username = email;
        this.password = password;
    }
}
