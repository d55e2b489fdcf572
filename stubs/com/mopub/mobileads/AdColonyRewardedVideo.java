// Stand-in for the MoPub SDK, whose ad service can't be had here: rewarded videos are always available and complete with a reward.
// Adapter class named only by its class name when the SDK is initialised.
package com.mopub.mobileads;

public class AdColonyRewardedVideo {
}
