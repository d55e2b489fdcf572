// Stand-in for the Fyber SDK, whose ad service can't be had here: a rewarded video is always available and ends completed.
// request() posts onAdAvailable to the main looper with an Intent for StandInVideoActivity.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.ads.StandInVideoActivity;

import java.util.HashMap;
import java.util.Map;

public class RewardedVideoRequester {
    private final RequestCallback callback;
    private final Map<String, String> parameters = new HashMap<>();

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    public RewardedVideoRequester addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    public void request(Context context) {
        final Intent intent = new Intent(context, StandInVideoActivity.class);
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdAvailable(intent);
            }
        });
    }
}
