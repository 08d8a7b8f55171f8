/*
 * Converts a value in a TypedValue dimension unit into pixels using the context's display metrics,
 * e.g. 10 in COMPLEX_UNIT_DIP at density 2.0 gives 20f.
 */
package com.jalsafen.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class PixelConverter {

    private static final String TAG = PixelConverter.class.getSimpleName();

    private static float toPixels(@NonNull Context context, int unit, long value) {
        DisplayMetrics metrics = getDisplayMetrics(context);

        // Stays 0 when the context has no resources or display metrics.
        float pixels = 0f;

        if (metrics != null) {
            pixels = TypedValue.applyDimension(unit, value, metrics);
        }

        return pixels;
    }

    @Nullable
    private static DisplayMetrics getDisplayMetrics(@NonNull Context context) {
        Resources resource = context.getResources();

        // Null when getResources returns null, which makes toPixels return 0.
        return resource != null ? resource.getDisplayMetrics() : null;
    }
}
