// Stand-in for the Fyber SDK, whose ad service can't be had here: a rewarded video is always available and ends completed.
package com.fyber.ads;

public enum AdFormat {
    REWARDED_VIDEO
}
