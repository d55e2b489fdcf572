// Stand-in for Facebook Audience Network, whose ad service can't be had here: a native ad load reports an ad loaded.
package com.facebook.ads;

public interface AdListener {
    void onAdLoaded(Ad ad);
}
