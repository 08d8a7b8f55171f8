package com.jalsafen.request.util.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * String values of the request library, kept in its own preferences file.
 */
public class PreferenceStore {

    private static SharedPreferences preferences(@NonNull Context context) {
        return context.getSharedPreferences("com.jalsafen.request", Context.MODE_PRIVATE);
    }

    public static boolean contains(@NonNull Context context, @NonNull String key) {
        return preferences(context).contains(key);
    }

    @Nullable
    public static String getString(@NonNull Context context, @NonNull String key, @Nullable String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(@NonNull Context context, @NonNull String key, @Nullable String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void remove(@NonNull Context context, @NonNull String key) {
        preferences(context).edit().remove(key).apply();
    }
}
