package com.jalsafen.request;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.jalsafen.util.PerkLogger;

import java.io.Serializable;
import java.util.Locale;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

/**
 * This class represents a response from the API, made of a {@code "status"}, a {@code "message"}
 * and {@code "data"}.
 */
@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class PerkResponse<T> implements Serializable {

    private static final String TAG = PerkResponse.class.getSimpleName();

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private T data;

    /**
     * @return the {@link #data} information from the response.
     */
    @Nullable
    public T getData() {
        return data;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    /**
     * @return the {@link Status} detail of the response. If {@link #status} is not valid then this
     * method will return {@code null}
     */
    @Nullable
    public Status getStatus() {
        Status finalStatus = null;
        try {
            // Matching ignores case, so "success" and "Fail" map to SUCCESS and FAIL. A null or
            // unknown status is reported through logErrorOrThrow and gives null.
            finalStatus = Status.valueOf(status.toUpperCase(Locale.ENGLISH));
        } catch (NullPointerException | IllegalArgumentException ex) {
            PerkLogger.logErrorOrThrow(TAG, "Error while fetching status from the response", ex);
        }
        return finalStatus;
    }

    /**
     * Constants must stay upper-case, because getStatus() upper-cases the server value before
     * calling valueOf.
     */
    @Keep
    @KeepName
    public enum Status {
        /**
         * Indicates the request was successful.
         */
        SUCCESS,

        /**
         * Indicates that the request failed.
         */
        FAIL
    }
}
