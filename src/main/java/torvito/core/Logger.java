package torvito.core;

import android.util.Log;

/** Debug log of the app, on while App.debugEnabled is set. */
public class Logger {
	private static final String TAG = "torvito";

	public static void log(String message) {
		if (App.debugEnabled)
			Log.v(TAG, String.valueOf(message));
	}

	public static void debug(String message) {
		if (App.debugEnabled)
			Log.d(TAG, String.valueOf(message));
	}

	public static void info(String message) {
		if (App.debugEnabled)
			Log.i(TAG, String.valueOf(message));
	}
}
