package moo.locker.core;

import android.util.Log;

/** Debug log of the lockscreen module, on while AppConfig.loggingEnabled is set. */
public class Logger {
	private static final String TAG = "moolocker";

	public static void d(String message) {
		if (AppConfig.loggingEnabled)
			Log.d(TAG, String.valueOf(message));
	}

	public static void debug(String message) {
		d(message);
	}

	public static void i(String message) {
		if (AppConfig.loggingEnabled)
			Log.i(TAG, String.valueOf(message));
	}

	public static void log(String message) {
		if (AppConfig.loggingEnabled)
			Log.v(TAG, String.valueOf(message));
	}

	public static void logWeather(String message) {
		if (AppConfig.loggingEnabled)
			Log.d(TAG + ".weather", String.valueOf(message));
	}
}
