package com.jalsafen.request;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A Perk API request that can be executed once, synchronously or asynchronously.
 *
 * @param <T> Type of the response data
 */
public interface PerkRequest<T> {

    void executeAsync(@NonNull Context context, @NonNull OnRequestFinishedListener<T> listener);

    /**
     * Throws {@link PerkRequestException} (undeclared) when the request fails.
     */
    T executeSync(@NonNull Context context);

    void cancel();

    PerkRequest<T> clone();
}
