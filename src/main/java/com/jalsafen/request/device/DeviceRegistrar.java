/*
 * Sends device register and unregister calls to the device API through a single shared instance.
 * That instance also serves as the callback for every call it sends. The API client is built
 * lazily from the current environment and rebuilt whenever the environment switches.
 * AuthAPIRequestController registers the device after each successful login and unregisters it
 * with the old access token before clearing the session.
 */
package com.jalsafen.request.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jalsafen.request.APIRequestFacade;
import com.jalsafen.request.ErrorType;
import com.jalsafen.request.OnRequestFinishedListener;
import com.jalsafen.request.PerkResponse;
import com.jalsafen.request.model.Data;
import com.jalsafen.request.util.EnvironmentUtil;
import com.jalsafen.util.PerkLogger;

/**
 * Manages the registration of user devices in the Perk platform.
 */
public class DeviceRegistrar implements OnRequestFinishedListener, EnvironmentUtil.OnEnvironmentSwitchListener {

    private static final String TAG = DeviceRegistrar.class.getSimpleName();

    public static final DeviceRegistrar INSTANCE = new DeviceRegistrar();

    /**
     * Registering in the constructor ties the single instance to environment switches from the
     * moment it is created.
     */
    private DeviceRegistrar() {

        EnvironmentUtil.INSTANCE.addOnEnvironmentSwitchListener(this);
    }

    /**
     * This stays null until first use; ensureApi builds it, and every environment switch replaces
     * it.
     */
    private DeviceAPI api = null;

    private void configureApi(@NonNull final EnvironmentUtil.Environment environment) {

        String url;

        switch (environment) {

            case DEV:
                url = "https://api-v2-dev.jalsafen.com";
                break;

            case PROD:
                url = "https://api-v2.jalsafen.com";
                break;

            // An unsupported environment is logged and falls back to the production URL.
            default:
                PerkLogger.logErrorOrThrow(TAG, "Environment is not supported for device API requests.");
                url = "https://api-v2.jalsafen.com";
                break;
        }
        api = APIRequestFacade.INSTANCE.create(url).create(DeviceAPI.class);
    }

    private void ensureApi(@NonNull final Context context) {

        if (api == null) {
            configureApi(EnvironmentUtil.INSTANCE.getCurrentEnvironment(context));
        }
    }

    @Override
    public void onEnvironmentSwitched(@NonNull final EnvironmentUtil.Environment environment) {

        configureApi(environment);
    }

    public void registerDevice(@NonNull final Context context) {

        try {
            ensureApi(context);
            // Unlike unregisterDevice, this takes no token from the caller and passes a fixed
            // literal; the result comes back to this instance.
            api.registerDevice("___perk___access___token___").executeAsync(context, this);
        } catch (final Exception e) {
            // Errors in building or sending go only to logErrorOrThrow; the caller gets no result.
            PerkLogger.logErrorOrThrow(TAG, "Error while registering user device", e);
        }
    }

    public void unregisterDevice(@NonNull final Context context, @NonNull final String accessToken) {

        try {
            ensureApi(context);
            // The token comes from the caller, because the session that holds it is cleared right
            // after this call.
            api.unregisterDevice(accessToken).executeAsync(context, this);
        } catch (final Exception e) {
            PerkLogger.logErrorOrThrow(TAG, "Error while unregistering user device", e);
        }
    }

    @Override
    public void onSuccess(@NonNull final Object data, @Nullable final String successMessage) {

        // Results of both the register and the unregister calls arrive here, and the payload is
        // cast to Data.
        onDataReceived((Data) data, successMessage);
    }

    @Override
    public void onFailure(@NonNull final ErrorType error, @Nullable final PerkResponse perkResponse) {

    }

    public void onDataReceived(@NonNull final Data data, @Nullable final String successMessage) {

    }
}
