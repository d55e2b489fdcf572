// Stand-in for the TrialPay SDK, whose offer-wall service can't be had here: the offer-wall event only logs.
package com.trialpay.android;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class Trialpay {
    public static final State state = new State();

    public static class State {
        private final Map<String, String> customParams = new HashMap<>();

        public void setCustomParam(String key, String value) {
            customParams.put(key, value);
        }
    }

    public static void initApp(Activity activity, String apiKey, String sid) {
    }

    public static TrialpayEvent createEvent(String name, Map<String, String> params) {
        return new TrialpayEvent(name);
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause() {
    }
}
