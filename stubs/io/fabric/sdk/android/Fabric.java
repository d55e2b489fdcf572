// Stand-in for Fabric/Crashlytics, whose crash-reporting service can't be had here: Fabric.with keeps the kits, and
// Crashlytics.logException writes the exception to the Android log (tag "Crashlytics").
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static Fabric singleton;
    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null)
            singleton = new Fabric(Collections.unmodifiableList(Arrays.asList(kits)));
        return singleton;
    }
}
