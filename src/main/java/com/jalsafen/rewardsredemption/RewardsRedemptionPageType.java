package com.jalsafen.rewardsredemption;

import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;

/**
 * Rewards redemption pages available for open in the webview.
 */
@Keep
@KeepName
public enum RewardsRedemptionPageType {
    GIFT_CARDS("/rewards/points/0"),
    POINTS("/main/points"),
    REWARD_DETAILS("/rewardsdetail/points"),
    TOKENS("/main/tokens"),
    SWEEPSTAKES("/sweeps/points");

    /**
     * Relative path to the page.
     */
    @NonNull
    final String path;

    RewardsRedemptionPageType(@NonNull final String path) {
        this.path = path;
    }
}
