// Stand-in for the MoPub SDK, whose ad service can't be had here: rewarded videos are always available and complete with a reward.
package com.mopub.common;

public class MoPubReward {
    private final boolean successful;

    public MoPubReward(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
