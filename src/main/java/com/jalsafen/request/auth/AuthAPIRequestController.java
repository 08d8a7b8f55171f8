package com.jalsafen.request.auth;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalsafen.request.APIRequestFacade;
import com.jalsafen.request.ErrorType;
import com.jalsafen.request.OnRequestFinishedListener;
import com.jalsafen.request.PerkRequestException;
import com.jalsafen.request.PerkResponse;
import com.jalsafen.request.device.DeviceRegistrar;
import com.jalsafen.request.model.Data;
import com.jalsafen.request.model.Gender;
import com.jalsafen.request.util.EnvironmentUtil;
import com.jalsafen.request.util.preferences.PreferenceStore;
import com.jalsafen.util.PerkLogger;
import com.jalsafen.util.reference.AnonymousClassAnnotation;
import com.jalsafen.util.reference.PerkWeakReference;

import java.lang.reflect.Type;
import java.util.Date;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Handles the Perk API requests that are based on OAuth authentication model.
 */
@Keep @KeepName @KeepPublicClassMemberNames @KeepPublicClassMembers
public class AuthAPIRequestController implements EnvironmentUtil.OnEnvironmentSwitchListener {

    private static final String TAG = AuthAPIRequestController.class.getSimpleName();

    /**
     * Single shared instance; the constructor subscribes it to environment switches so the auth
     * client always targets the active environment.
     */
    public static final AuthAPIRequestController INSTANCE = new AuthAPIRequestController();

    private AuthAPIRequestController() {

        EnvironmentUtil.INSTANCE.addOnEnvironmentSwitchListener(this);
    }

    private AuthenticationAPI authApi = null;

    /**
     * In-memory copy of the session. The "perk_token" preference holds the same session as Gson
     * JSON and is read into this field lazily.
     */
    private AuthenticatedSession session = null;

    /**
     * Builds the client on first use. After that, only onEnvironmentSwitched replaces it.
     */
    private void ensureAuthApi(@NonNull final Context context) {

        if (authApi == null) {
            configureAuthApi(EnvironmentUtil.INSTANCE.getCurrentEnvironment(context));
        }
    }

    /**
     * Caches the session, then normalizes it before serializing, so the stored JSON always holds
     * the normalized form. If writing fails, the error is only logged and the in-memory session
     * stays set.
     */
    private void saveSession(@NonNull final Context context, @NonNull final AuthenticatedSession session) {

        try {
            this.session = session;
            this.session.normalize();
            PreferenceStore.putString(context, "perk_token", new Gson().toJson(this.session));
        } catch (final JsonSyntaxException e) {
            PerkLogger.logErrorOrThrow(TAG, "There is an error while creating JSON string from serialized object.");
        }
    }

    /**
     * An environment other than DEV or PROD is reported, and the production auth host is used.
     */
    private void configureAuthApi(@NonNull final EnvironmentUtil.Environment environment) {

        String url;

        switch (environment) {

            case DEV:
                url = "https://auth-dev.jalsafen.com";
                break;

            case PROD:
                url = "https://auth.jalsafen.com";
                break;

            default:
                PerkLogger.logErrorOrThrow(TAG, "Environment is not supported for Auth API requests.");
                url = "https://auth.jalsafen.com";
                break;
        }
        authApi = APIRequestFacade.INSTANCE.create(url).create(AuthenticationAPI.class);
    }

    @Override
    public void onEnvironmentSwitched(@NonNull final EnvironmentUtil.Environment environment) {

        configureAuthApi(environment);
    }

    /**
     * Sends a Perk email auth request with the provided parameters. If the request cannot be sent, the callback receives an unexpected
     * error.
     *
     * @param context Current context that will be used during the request.
     * @param email Email of the user that is going to be used during the request.
     * @param password Password of the user that is going to be used during the request.
     * @param requestCallback Listener callback invoked when request response arrives.
     */
    public void authenticateWithEmail(@NonNull final Context context, @NonNull final String email, @NonNull final String password,
        @NonNull final OnRequestFinishedListener<AuthenticatedSession> requestCallback) {

        try {
            ensureAuthApi(context);
            // Create and send authentication request with specified email and password
            final PasswordRequest request = new PasswordRequest(context, email, password);
            // The callback gets the application context so that it holds no reference to an
            // Activity.
            authApi.send(request).executeAsync(context, new AuthCallback(context.getApplicationContext(), requestCallback));
        } catch (final Exception e) {
            // Any failure before the request is sent reaches the caller as UNEXPECTED_ERROR with
            // no response. This includes the IllegalStateException from AuthRequest when keys or
            // the environment are missing.
            PerkLogger.logErrorOrThrow(TAG, "Error while sending email auth request", e);
            requestCallback.onFailure(ErrorType.UNEXPECTED_ERROR, null);
        }
    }

    /**
     * Sends Perk social auth request for Facebook social network. If the request cannot be sent, the callback receives an unexpected
     * error.
     *
     * @param context Current context that will be used during the request.
     * @param accessToken Facebook access token for requesting authenticated session from Perk.
     * @param expiration Expiration of the Facebook access token.
     * @param requestCallback Listener callback invoked when request response arrives.
     */
    public void authenticateWithFacebook(@NonNull final Context context, @NonNull final String accessToken, @NonNull final String expiration,
        @NonNull final OnRequestFinishedListener<AuthenticatedSession> requestCallback) {

        try {
            ensureAuthApi(context);
            final SocialAuthRequest request = new SocialAuthRequest(context, SocialAuthRequest.SocialNetwork.FACEBOOK, accessToken, expiration);
            authApi.send(request).executeAsync(context, new AuthCallback(context.getApplicationContext(), requestCallback));
        } catch (final Exception e) {
            PerkLogger.logErrorOrThrow(TAG, "Error while sending Facebook auth request", e);
            requestCallback.onFailure(ErrorType.UNEXPECTED_ERROR, null);
        }
    }

    /**
     * Returns currently authenticated user session details. If there is no authenticated session then returns null.
     *
     * @param context Current context that will be used during reading authenticated session details from shared preferences of the device.
     * @return Current authenticated session details or null if there is no authenticated session.
     */
    @Nullable
    public AuthenticatedSession getCurrentAuthenticatedSessionDetails(@NonNull final Context context) {

        // The memory cache is checked first, then preferences. A stored session without an access
        // token, a refresh token or a token type counts as no session. It is logged and not
        // cached. The entry stays in preferences, so every later call parses it and logs again.
        AuthenticatedSession session;

        if (this.session != null) {
            session = this.session;
        } else if (!PreferenceStore.contains(context, "perk_token")) {
            session = null;
        } else {
            final String sessionJsonFromPreferences = PreferenceStore.getString(context, "perk_token", null);
            // The key exists but holds an empty or null value.
            if (TextUtils.isEmpty(sessionJsonFromPreferences)) {
                PerkLogger.logErrorOrThrow(TAG, "Authenticated session details were not saved properly in preferences");
                session = null;
            } else {
                try {
                    this.session = new Gson().fromJson(sessionJsonFromPreferences, AuthenticatedSession.class);
                    if (this.session == null || TextUtils.isEmpty(this.session.getAccessToken())
                        || TextUtils.isEmpty(this.session.getRefreshToken()) || TextUtils.isEmpty(this.session.getTokenType())) {
                        PerkLogger.logErrorOrThrow(TAG, "Authenticated session details were not saved properly in preferences");
                        this.session = null;
                        session = null;
                    } else {
                        session = this.session;
                    }
                } catch (final JsonSyntaxException e) {
                    PerkLogger.logErrorOrThrow(TAG, "There is an error while parsing the JSON for authenticated session read from shared preferences");
                    session = null;
                }
            }
        }
        return session;
    }

    /**
     * Listener interface for getting result of the current user session refresh action.
     */
    @Keep @KeepName @KeepPublicClassMemberNames @KeepPublicClassMembers
    public interface OnAuthenticatedSessionRefreshedListener {

        /**
         * Callback invoked when current active user session refresh action completes with the given authenticated session details. If
         * refresh authenticated session action was not successful, then result will be null.
         *
         * @param session Session details of the refreshed authenticated session for the current active user. If refresh authenticated
         * session action did not complete successfully, result will be null.
         */
        void onAuthenticationSessionRefreshed(@Nullable final AuthenticatedSession session);
    }

    /**
     * Without a usable refresh token, the listener receives null synchronously, before this method
     * returns. Only JsonSyntaxException is caught here. Other exceptions from building the
     * request, such as IllegalStateException from AuthRequest, propagate to the caller.
     */
    public void refreshAuthenticationSession(@NonNull final Context context, @NonNull final OnAuthenticatedSessionRefreshedListener listener) {

        final AuthenticatedSession authenticatedSession = getCurrentAuthenticatedSessionDetails(context);
        if (authenticatedSession == null || TextUtils.isEmpty(authenticatedSession.getRefreshToken())) {
            PerkLogger.logErrorOrThrow(TAG, "Refresh token is not available for refreshing the authenticated session.");
            listener.onAuthenticationSessionRefreshed(null);
        } else {
            try {
                ensureAuthApi(context);
                final RefreshRequest request = new RefreshRequest(context, authenticatedSession.getRefreshToken());
                authApi.send(request).executeAsync(context, new SessionRefreshCallback(context.getApplicationContext(), listener));
            } catch (final JsonSyntaxException e) {
                PerkLogger.logErrorOrThrow(TAG, "Error while parsing serialized object to json", e);
                listener.onAuthenticationSessionRefreshed(null);
            }
        }
    }

    /**
     * Runs the refresh on the calling thread, stores the new session as the asynchronous variant
     * does, and returns it. A missing refresh token is thrown
     * as PerkRequestException with UNEXPECTED_ERROR.
     */
    public AuthenticatedSession refreshAuthenticationSessionSync(@NonNull final Context context) throws PerkRequestException {

        final AuthenticatedSession authenticatedSession = getCurrentAuthenticatedSessionDetails(context);
        if (authenticatedSession == null || TextUtils.isEmpty(authenticatedSession.getRefreshToken())) {
            PerkLogger.logErrorOrThrow(TAG, "Refresh token is not available for refreshing the authenticated session.");
            throw new PerkRequestException("Refresh token is not available for refreshing the authenticated session.",
                ErrorType.UNEXPECTED_ERROR, null);
        } else {
            try {
                ensureAuthApi(context);
                final RefreshRequest request = new RefreshRequest(context, authenticatedSession.getRefreshToken());
                final AuthenticatedSession refreshed = authApi.send(request).executeSync(context);
                if (refreshed != null) {
                    saveSession(context, refreshed);
                }
                return refreshed;
            } catch (final JsonSyntaxException e) {
                PerkLogger.logErrorOrThrow(TAG, "Error while parsing serialized object to json", e);
                throw new PerkRequestException("Error while parsing serialized object to json", ErrorType.UNEXPECTED_ERROR, null, e);
            }
        }
    }

    /**
     * Registers a new user with the given username and password, then authenticates the user. Gender and birth date are optional.
     *
     * @param context Context object that will be used during the request.
     * @param username Username of the user that will be registered.
     * @param password Password of the user that will be registered.
     * @param passwordConfirm Same as {@code password}.
     * @param gender Gender information of the user.
     * @param birthDate Birth date information of the user.
     * @param callback Listener that will be invoked when request finishes.
     */
    public void registerWithEmail(@NonNull final Context context, @NonNull final String username, @NonNull final String password,
        @NonNull final String passwordConfirm, @Nullable final Gender gender, @Nullable final Date birthDate,
        @NonNull final OnRequestFinishedListener<AuthenticatedSession> callback) {

        try {
            ensureAuthApi(context);
            final RegisterRequest request = new RegisterRequest(context, username, password, passwordConfirm, gender, birthDate);
            // The callback keeps the username and password so that a successful registration can
            // be followed by a login with the same credentials.
            authApi.send(request).executeAsync(context, new RegisterCallback(context.getApplicationContext(), username, password, callback));
        } catch (final Exception e) {
            PerkLogger.logErrorOrThrow(TAG, "Error while registering user with email", e);
            callback.onFailure(ErrorType.UNEXPECTED_ERROR, null);
        }
    }

    /**
     * Sets current authenticated session to null by removing it from the preferences of the device too.
     *
     * @param context Context object in order to reach to the preferences of the device.
     */
    public void resetAuthenticationSession(@NonNull final Context context) {

        // Unregister the user device with the current access token
        if (session != null && !TextUtils.isEmpty(session.getAccessToken())) {
            // This must run before the session is cleared below, because it needs the access
            // token. Only the in-memory session is checked. A session that exists only in
            // preferences and was never loaded is removed without unregistering the device.
            DeviceRegistrar.INSTANCE.unregisterDevice(context.getApplicationContext(), session.getAccessToken());
        }
        // Then reset authenticated session
        session = null;
        PreferenceStore.remove(context, "perk_token");
    }

    /**
     * Delivers the result of an asynchronous refresh. The context is held weakly, the listener
     * until the result. The listener field is nulled after the first result, so the listener is
     * notified at most once.
     */
    @AnonymousClassAnnotation
    private static class SessionRefreshCallback implements OnRequestFinishedListener {

        private PerkWeakReference<Context> context = null;
        private OnAuthenticatedSessionRefreshedListener listener = null;

        SessionRefreshCallback(@NonNull final Context context, @NonNull final OnAuthenticatedSessionRefreshedListener listener) {

            this.context = new PerkWeakReference<>(context.getApplicationContext());
            this.listener = listener;
        }

        @Override
        public void onSuccess(@Nullable final Object data, @Nullable final String successMessage) {

            handleSuccess((AuthenticatedSession) data, successMessage);
        }

        public void handleSuccess(@Nullable final AuthenticatedSession data, @Nullable final String successMessage) {

            // The session is stored only when the context is still reachable and the result is
            // non-null. The listener is notified either way.
            final Context context = this.context != null ? this.context.remove() : null;
            if (context != null) {
                if (data != null) {
                    INSTANCE.saveSession(context, data);
                }
            } else {
                PerkLogger.logErrorOrThrow(TAG, "Application context is not valid when Perk Auth API request is finished.");
            }

            final OnAuthenticatedSessionRefreshedListener listener = this.listener;
            this.listener = null;
            if (listener != null) {
                listener.onAuthenticationSessionRefreshed(data);
            }
        }

        /**
         * A failed refresh leaves the stored session untouched. The listener simply receives null.
         */
        @Override
        public void onFailure(@NonNull final ErrorType errorType, @Nullable final PerkResponse perkResponse) {

            final OnAuthenticatedSessionRefreshedListener listener = this.listener;
            this.listener = null;
            if (listener != null) {
                listener.onAuthenticationSessionRefreshed(null);
            }
        }
    }

    /**
     * After a successful registration, logs the user in through authenticateWithEmail. The final
     * listener therefore receives the AuthCallback result, with the session already saved and
     * device registration started.
     */
    @AnonymousClassAnnotation
    private static class RegisterCallback implements OnRequestFinishedListener {

        private PerkWeakReference<Context> context = null;
        private final String username;
        private final String password;
        private OnRequestFinishedListener<AuthenticatedSession> listener = null;

        RegisterCallback(@NonNull final Context context, @NonNull final String username, @NonNull final String password,
            @NonNull final OnRequestFinishedListener<AuthenticatedSession> listener) {

            this.context = new PerkWeakReference<>(context.getApplicationContext());
            this.username = username;
            this.password = password;
            this.listener = listener;
        }

        @Override
        public void onSuccess(@NonNull final Object data, @Nullable final String successMessage) {

            handleSuccess((Data) data, successMessage);
        }

        /**
         * The registration response body is not used. Only success matters here, because it
         * triggers the login.
         */
        public void handleSuccess(@NonNull final Data data, @Nullable final String successMessage) {

            final OnRequestFinishedListener<AuthenticatedSession> listener = this.listener;
            this.listener = null;
            if (listener != null) {
                final Context context = this.context != null ? this.context.remove() : null;
                // If the context is gone, the caller gets UNEXPECTED_ERROR instead of a login
                // attempt.
                if (context == null) {
                    PerkLogger.logErrorOrThrow(TAG, "Application context is not valid when Perk email registration API request is finished.");
                    listener.onFailure(ErrorType.UNEXPECTED_ERROR, null);
                } else {
                    INSTANCE.authenticateWithEmail(context, username, password, listener);
                }
            }
        }

        @SuppressWarnings ("unchecked")
        @Override
        public void onFailure(@NonNull final ErrorType errorType, @Nullable final PerkResponse perkResponse) {

            final OnRequestFinishedListener<AuthenticatedSession> listener = this.listener;
            this.listener = null;
            if (listener != null) {
                PerkResponse<AuthenticatedSession> sessionResponse = null;
                if (perkResponse != null) {
                    // Re-types the failure as PerkResponse<AuthenticatedSession>, keeping only the
                    // status and message. String.valueOf turns a null message into the text
                    // "null".
                    final Type sessionType = new TypeToken<PerkResponse<AuthenticatedSession>>() {}.getType();
                    // Built as a JSON tree so that quotes in the server message are escaped
                    final JsonObject responseJson = new JsonObject();
                    responseJson.addProperty("status", String.valueOf(perkResponse.getStatus()));
                    responseJson.addProperty("message", String.valueOf(perkResponse.getMessage()));
                    sessionResponse = (new Gson()).fromJson(responseJson, sessionType);
                }
                listener.onFailure(errorType, sessionResponse);
            }
            if (this.context != null) {
                this.context.clear();
                this.context = null;
            }
        }
    }

    /**
     * On success, saves the session and starts device registration before the caller's listener
     * hears of the success.
     */
    @AnonymousClassAnnotation
    private static class AuthCallback implements OnRequestFinishedListener {

        private PerkWeakReference<Context> context = null;
        private OnRequestFinishedListener<AuthenticatedSession> listener = null;

        AuthCallback(@NonNull final Context context, @NonNull final OnRequestFinishedListener<AuthenticatedSession> listener) {

            this.context = new PerkWeakReference<>(context.getApplicationContext());
            this.listener = listener;
        }

        @Override
        public void onSuccess(@NonNull final Object data, @Nullable final String successMessage) {

            handleSuccess((AuthenticatedSession) data, successMessage);
        }

        public void handleSuccess(@NonNull final AuthenticatedSession data, @Nullable final String successMessage) {

            // If the context is gone, the session is not saved, but the listener is still notified
            // of success.
            final Context context = this.context != null ? this.context.remove() : null;
            if (context != null) {
                INSTANCE.saveSession(context, data);
                // Register the user device with the updated authenticated session details
                DeviceRegistrar.INSTANCE.registerDevice(context);
            } else {
                PerkLogger.logErrorOrThrow(TAG, "Application context is not valid when Perk Auth API request is finished.");
            }

            final OnRequestFinishedListener<AuthenticatedSession> listener = this.listener;
            this.listener = null;
            if (listener != null) {
                listener.onSuccess(data, successMessage);
            }
        }

        @Override
        public void onFailure(@NonNull final ErrorType errorType, @Nullable final PerkResponse perkResponse) {

            final OnRequestFinishedListener<AuthenticatedSession> listener = this.listener;
            this.listener = null;
            if (listener != null) {
                listener.onFailure(errorType, perkResponse);
            }
            if (this.context != null) {
                this.context.clear();
                this.context = null;
            }
        }
    }
}
