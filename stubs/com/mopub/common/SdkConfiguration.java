// Stand-in for the MoPub SDK, whose ad service can't be had here: rewarded videos are always available and complete with a reward.
package com.mopub.common;

import java.util.ArrayList;
import java.util.List;

public class SdkConfiguration {
    private final String adUnitId;
    private final List<String> networks;

    private SdkConfiguration(String adUnitId, List<String> networks) {
        this.adUnitId = adUnitId;
        this.networks = networks;
    }

    public static class Builder {
        private final String adUnitId;
        private List<String> networks = new ArrayList<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withNetworksToInit(List<String> networks) {
            this.networks = networks;
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(adUnitId, networks);
        }
    }
}
