package com.jalsafen.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Receives the outcome of a {@link PerkRequest} executed asynchronously.
 *
 * @param <T> Type of the response data
 */
public interface OnRequestFinishedListener<T> {

    void onSuccess(@NonNull T data, @Nullable String message);

    void onFailure(@NonNull ErrorType errorType, @Nullable PerkResponse<T> response);
}
