package torvito.util;

import android.os.Build;

/**
 * Emulator heuristics from the Build properties.
 */
public class EmulatorUtil {

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu")
				|| Build.PRODUCT.startsWith("sdk")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
	}

	/**
	 * "Emulator:" or "Device:" followed by the build fingerprint.
	 */
	public static String getEmulatorInfo() {
		return (isEmulator() ? "Emulator:" : "Device:") + Build.FINGERPRINT;
	}
}
