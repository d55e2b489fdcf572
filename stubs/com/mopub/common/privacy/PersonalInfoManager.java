// Stand-in for the MoPub SDK, whose ad service can't be had here: rewarded videos are always available and complete with a reward.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private boolean gdprApplies;

    public void forceGdprApplies() {
        gdprApplies = true;
    }
}
