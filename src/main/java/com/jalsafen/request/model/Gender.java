package com.jalsafen.request.model;

/**
 * Gender of a user, sent as {@link #genderType}.
 */
public enum Gender {
    MALE("male"),
    FEMALE("female");

    public final String genderType;

    Gender(String genderType) {
        this.genderType = genderType;
    }
}
