// Stand-in for the Fyber SDK, whose ad service can't be had here: a rewarded video is always available and ends completed.
package com.fyber.utils;

import android.content.Context;

public class FyberLogger {
    private static boolean enabled;

    public static void enableLogging(boolean enable, Context context) {
        enabled = enable;
    }
}
