package moo.locker.util;

import android.os.Build;

public class DeviceInfo {
    private static int cachedVersion = -1;
    /**
     * The system build fingerprint, appended last in the device summary.
     */
    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }
}
