package testing;

import moo.locker.core.ApiClient;

/** Starts the server replacement on loopback once per class loader and points the app's hosts at it. */
public final class LocalServer {
	private static String url;

	public static synchronized String start() {
		if (url == null) {
			try {
				url = "http://127.0.0.1:" + server.MooServer.start(0);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("moolocker.server", url);
			System.setProperty("weather.url", url + "/weather");
		}
		ApiClient.serverUrl = url;
		return url;
	}
}
