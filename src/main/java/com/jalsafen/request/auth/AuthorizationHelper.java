package com.jalsafen.request.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jalsafen.util.DeviceInfo;
import com.jalsafen.util.PerkLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles the calculation of the authorization headers for various Perk requests.
 */
public class AuthorizationHelper {

    private static final String TAG = AuthorizationHelper.class.getSimpleName();

    public static final AuthorizationHelper INSTANCE = new AuthorizationHelper();

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Cached after the first successful lookup and never refreshed. A null from the requester is
     * not cached, so the requester is asked again on the next call.
     */
    private SecretKeys secretKeys;

    private AuthorizationHelper() { /* Singleton constructor */ }

    @Nullable
    private String getApiSecretKey(@NonNull final Context context) {

        final SecretKeys secretKeys = getSecretKeys(context);
        return secretKeys == null ? null : secretKeys.apiSecretKey;
    }

    /**
     * Returns secret keys of the client.
     *
     * @param context Context object that will be used during requesting the secret keys.
     * @return Secret keys of the client if it is requested properly. Otherwise null.
     */
    @Nullable
    public SecretKeys getSecretKeys(@NonNull final Context context) {

        // Keys come only from an application object that implements SecretKeysRequester. Any other
        // application context yields null after logging.
        SecretKeys secretKeys;
        if (this.secretKeys != null) {
            secretKeys = this.secretKeys;
        } else {
            final Context applicationContext = context.getApplicationContext();
            if (!(applicationContext instanceof SecretKeysRequester)) {
                PerkLogger.logErrorOrThrow(TAG, "Secret keys are not available from application that are used for making requests to Perk API.");
                secretKeys = null;
            } else {
                this.secretKeys = ((SecretKeysRequester) applicationContext).getSecretKeys();
                secretKeys = this.secretKeys;
            }
        }
        return secretKeys;
    }

    /**
     * Builds and returns a Perk authorization header made of the application name and the HMAC-SHA256 signature of the content.
     *
     * @param context The context object that will be used during the process.
     * @param content Content that will be signed with the API secret key.
     * @return Authorization header of a Perk API request if it can be successfully calculated.
     */
    @Nullable
    public String buildAuthorizationHeader(@NonNull final Context context, @NonNull final String content) {

        // The header has the form "<appName> <hex signature>". It is null when the key or app name
        // is empty, or when the MAC cannot be computed.
        final String apiSecretKey = getApiSecretKey(context);
        String authorizationHeader;
        if (TextUtils.isEmpty(apiSecretKey)) {
            PerkLogger.logErrorOrThrow(TAG, "Secret key for package name of the application or library is not available.");
            authorizationHeader = null;
        } else {
            final String appName = DeviceInfo.INSTANCE.getAppName(context);
            if (TextUtils.isEmpty(appName)) {
                PerkLogger.logErrorOrThrow(TAG, "Application name of the application or library is not available.");
                authorizationHeader = null;
            } else {
                String signature;
                try {
                    final Mac mac = Mac.getInstance("HmacSHA256");
                    // getBytes() uses the platform default charset, which is UTF-8 on Android. The
                    // server must encode the key and content the same way for signatures to match.
                    mac.init(new SecretKeySpec(apiSecretKey.getBytes(), mac.getAlgorithm()));
                    final byte[] encoded = mac.doFinal(content.getBytes());
                    // HMAC-SHA256 yields 32 bytes, so the result is 64 lowercase hex characters.
                    final StringBuilder formatted = new StringBuilder(encoded.length * 2);
                    for (final byte b : encoded) {
                        // Masking with 0xF after the shift drops the sign extension of negative
                        // bytes. For example, byte 0xA5 (-91) becomes "a5".
                        formatted.append(HEX_DIGITS[(b >> 4) & 0xF]).append(HEX_DIGITS[b & 0xF]);
                    }
                    signature = formatted.toString();
                    authorizationHeader = appName + ' ' + signature;
                } catch (final NoSuchAlgorithmException | InvalidKeyException e) {
                    PerkLogger.logErrorOrThrow(TAG, "Error while calculating the authorization string for Perk API request.", e);
                    authorizationHeader = null;
                }
            }
        }
        return authorizationHeader;
    }
}
