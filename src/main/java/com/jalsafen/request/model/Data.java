/*
 * Holds a payload exposing only an error type, which Gson sets by reflection from the JSON key
 * "error_type" into the private field that the getter reads.
 */
package com.jalsafen.request.model;

import com.google.gson.annotations.SerializedName;
import com.jalsafen.request.annotation.NullableData;

import java.io.Serializable;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;
import proguard.annotation.KeepPublicClassMembers;

/**
 * Container of payload data object.
 */
@NullableData
@Keep
@KeepName
@KeepPublicClassMemberNames
@KeepPublicClassMembers
public class Data implements Serializable {

    public String getErrorType() {
        return errorType;
    }

    /**
     * Stays null when the key is absent from the JSON.
     */
    @SerializedName("error_type")
    private String errorType;
}
