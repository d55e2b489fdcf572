// Stand-in for the AppLovin SDK, whose ad service can't be had here: initialisation does nothing.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
