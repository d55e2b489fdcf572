// Stand-in for the MoPub SDK, whose ad service can't be had here: rewarded videos are always available and complete with a reward.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, VIDEO_PLAYBACK_ERROR
}
