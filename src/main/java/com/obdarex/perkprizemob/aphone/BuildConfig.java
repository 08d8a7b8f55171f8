package com.obdarex.perkprizemob.aphone;

import com.jalsafen.request.auth.SecretKeys;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obdarex.perkprizemob.aphone";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 34;
    public static final String VERSION_NAME = "3.3.1";

    public static final SecretKeys secretKeys = new SecretKeys(
        "YOUR_SECRET_KEY_1",
        "perk_aphone_prizemob",
        "perk_aphone_prizemob",
        "YOUR_SECRET_KEY_2",
        "YOUR_SECRET_KEY_3",
        "PPMAP"
    );
}
