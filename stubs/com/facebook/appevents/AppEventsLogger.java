// Stand-in for the Facebook App Events SDK, whose analytics service can't be had here: it accepts the events and writes
// them to the Android log (tag "AppEventsLogger").
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Application application, String applicationId) {
        Log.i(TAG, "activateApp " + applicationId);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.i(TAG, applicationId + " event " + eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.i(TAG, applicationId + " event " + eventName + " " + valueToSum);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, applicationId + " purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
