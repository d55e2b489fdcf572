// Stand-in for Facebook Audience Network, whose ad service can't be had here: a native ad load reports an ad loaded.
// The load is posted to the main looper; each loaded ad has a title and an id of its own.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;
    private String title, id;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                title = "Sponsored";
                id = placementId + ":" + UUID.randomUUID();
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getAdTitle() {
        return title;
    }

    public String getId() {
        return id;
    }
}
