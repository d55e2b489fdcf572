// Stand-in for the TrialPay SDK, whose offer-wall service can't be had here: the offer-wall event only logs.
package com.trialpay.android;

import android.util.Log;

public class TrialpayEvent {
    private final String name;

    TrialpayEvent(String name) {
        this.name = name;
    }

    public void fire() {
        Log.i("Trialpay", "offer wall not available: " + name);
    }
}
