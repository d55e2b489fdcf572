// Stand-in for Fabric/Crashlytics, whose crash-reporting service can't be had here: Fabric.with keeps the kits, and
// Crashlytics.logException writes the exception to the Android log (tag "Crashlytics").
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
