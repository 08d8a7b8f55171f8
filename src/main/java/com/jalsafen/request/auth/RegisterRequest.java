/*
 * Builds the body for an email registration: the shared client fields with grant type "password",
 * plus the email, the password, its confirmation, and optional gender and birth date. Optional
 * values are turned into strings here. A missing or unformattable birth date leaves dob null
 * without stopping construction.
 */
package com.jalsafen.request.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.jalsafen.request.model.Gender;
import com.jalsafen.util.PerkLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class RegisterRequest extends AuthRequest {

    private static final String TAG = RegisterRequest.class.getSimpleName();

    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("email")
    private final String email;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("password")
    private final String password;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("password_confirmation")
    private final String passwordConfirmation;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("gender")
    private final String gender;
    @SuppressWarnings ({ "squid:S1700", "squid:UnusedPrivateMethod" })
    @SerializedName ("dob")
    private final String dateOfBirth;

    RegisterRequest(@NonNull final Context context, @NonNull final String email, @NonNull final String password,
        @NonNull final String passwordConfirmation, @Nullable final Gender gender, @Nullable final Date birthDate) {

        // The super call runs first and may throw IllegalStateException when the client keys or
        // the environment's secret are unavailable; this happens before any field here is set.
        super(context, AuthRequest.GrantType.PASSWORD);

        this.email = email;
        this.password = password;
        // The confirmation is sent as given; nothing here compares it with the password.
        this.passwordConfirmation = passwordConfirmation;

        String birthDateFormatted;
        // A null gender leaves the gender field null.
        this.gender = gender != null ? gender.genderType : null;
        if (birthDate == null) {
            birthDateFormatted = null;
        } else {
            try {
                // Formats in the device's default time zone, with Latin digits whatever the
                // locale. For example, 5 March 1990 becomes "1990-03-05". If formatting fails, dob
                // stays null and the request is still built.
                birthDateFormatted = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(birthDate);
            } catch (final IllegalArgumentException | NullPointerException e) {
                birthDateFormatted = null;
                PerkLogger.logErrorOrThrow(TAG, "Error while converting date in the format yyyy-MM-dd", e);
            }
        }
        // The final field is assigned once, after both branches have settled on a value or null.
        this.dateOfBirth = birthDateFormatted;
    }

}
