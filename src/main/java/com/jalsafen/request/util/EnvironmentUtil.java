package com.jalsafen.request.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.jalsafen.request.util.preferences.PreferenceStore;
import com.jalsafen.util.PerkLogger;
import com.jalsafen.util.reference.PerkWeakReferenceList;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Utility methods for providing current environment.
 */
@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class EnvironmentUtil {

    public static final EnvironmentUtil INSTANCE = new EnvironmentUtil();

    /**
     * Provides desired environment that should to be used for making API calls.
     *
     * @param context Instance of application context.
     *
     * @return Desired environment.
     */
    @NonNull
    public Environment getCurrentEnvironment(@NonNull final Context context) {
        if (currentEnvironment != null) {
            return currentEnvironment;
        }

        if (!PreferenceStore.contains(context, "environment")) {
            saveEnvironment(context, Environment.PROD);
            return currentEnvironment;
        }

        try {
            currentEnvironment = Environment.valueOf(PreferenceStore.getString(context, "environment", Environment.PROD.name()));
        } catch (final IllegalArgumentException e) {
            PerkLogger.logErrorOrThrow(TAG, "Error while reading environment from shared preferences value.");
            switchEnvironment(context,Environment.PROD);
        }
        return currentEnvironment;
    }

    /**
     * Allows to switch to another environment.
     *
     * @param context Instance of application context.
     * @param environment Environment to switch to.
     */
    public void switchEnvironment(@NonNull final Context context, @NonNull final Environment environment) {
        if (currentEnvironment == environment) {
            return;
        }

        saveEnvironment(context, environment);

        if ((environmentListeners == null) || environmentListeners.isEmpty()) {
            return;
        }

        for (final OnEnvironmentSwitchListener listener: environmentListeners) {
            if (listener == null) {
                continue;
            }
            listener.onEnvironmentSwitched(environment);
        }
    }

    private void saveEnvironment(@NonNull final Context context, @NonNull final Environment environment) {
        currentEnvironment = environment;
        PreferenceStore.putString(context, "environment", environment.name());
    }

    /**
     * Allows to add listeners for environment switch.
     *
     * @param listener Callback for listening to the environment switch.
     */
    public void addOnEnvironmentSwitchListener(@NonNull final OnEnvironmentSwitchListener listener) {
        if (environmentListeners == null) {
            environmentListeners = new PerkWeakReferenceList<>();
        }
        environmentListeners.addReference(listener);
    }

    /**
     * Allows to remove listeners for environment switch.
     *
     * @param listener Registered callback for listening to the environment switch.
     */
    public void removeOnEnvironmentSwitchListener(@NonNull final OnEnvironmentSwitchListener listener) {
        if ((environmentListeners == null) || environmentListeners.isEmpty()) {
            return;
        }
        environmentListeners.removeReference(listener);
    }

    /**
     * Environments for communicating with backend.
     */
    @Keep
    @KeepName
    public enum Environment {
        PROD,
        DEV
    }

    /**
     * Callback for listening to environment switch.
     */
    @Keep
    @KeepName
    @KeepPublicClassMemberNames
    @KeepPublicClassMembers
    public interface OnEnvironmentSwitchListener {
        /**
         * Callback method to notify the switched environment.
         *
         * @param newEnvironment Switched environment.
         */
        void onEnvironmentSwitched(@NonNull final Environment newEnvironment);
    }

    private static final String TAG = EnvironmentUtil.class.getSimpleName();

    private Environment currentEnvironment = null;
    private PerkWeakReferenceList<OnEnvironmentSwitchListener> environmentListeners = null;
}
