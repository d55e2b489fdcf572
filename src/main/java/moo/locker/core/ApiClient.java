package moo.locker.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The cookie-session HTTP client both halves of the app use. Requests run synchronously on the
 * caller's thread. Cookies are kept for the session and also handed to cookieStore (the app sets
 * one that mirrors them into the WebView CookieManager) so WebViews and images share the session.
 * serverUrl (system property "moolocker.server", e.g. http://127.0.0.1:8765), when set, replaces
 * scheme, host and port of every request to an *.example host, keeping path and query.
 */
public class ApiClient {
	public static String serverUrl = System.getProperty("moolocker.server");
	public static String userAgent;
	public static CookieJar cookieStore;

	private static final Map<String, Cookie> session = new LinkedHashMap<>();
	private static OkHttpClient http;
	private static ApiClient instance;

	private static final CookieJar jar = new CookieJar() {
		@Override
		public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
			synchronized (session) {
				for (Cookie c : cookies) {
					String key = c.domain() + c.path() + ";" + c.name();
					if (c.expiresAt() < System.currentTimeMillis())
						session.remove(key);
					else
						session.put(key, c);
				}
			}
			if (cookieStore != null)
				cookieStore.saveFromResponse(url, cookies);
		}

		@Override
		public List<Cookie> loadForRequest(HttpUrl url) {
			List<Cookie> out = new ArrayList<>();
			Set<String> names = new HashSet<>();
			if (cookieStore != null) {
				for (Cookie c : cookieStore.loadForRequest(url))
					if (names.add(c.name()))
						out.add(c);
			}
			synchronized (session) {
				for (Cookie c : session.values())
					if (c.matches(url) && !names.contains(c.name()))
						out.add(c);
			}
			return out;
		}
	};

	public static synchronized ApiClient getInstance() {
		if (instance == null)
			instance = new ApiClient();
		return instance;
	}

	/** Same client; used as client().request(url).build() for a raw okhttp3.Call (downloads). */
	public static ApiClient client() {
		return getInstance();
	}

	public static synchronized OkHttpClient http() {
		if (http == null)
			http = new OkHttpClient.Builder().cookieJar(jar).build();
		return http;
	}

	public ApiRequest newRequest() {
		return new ApiRequest();
	}

	public ApiRequest url(String url) {
		return newRequest().url(url);
	}

	public ApiRequest setUrl(String url) {
		return url(url);
	}

	public ApiRequest request(String url) {
		return url(url).get();
	}

	/** The URL a request really goes to: see serverUrl. */
	public static HttpUrl resolve(String url) {
		HttpUrl u = HttpUrl.get(url);
		if (serverUrl == null || serverUrl.isEmpty() || !u.host().endsWith(".example"))
			return u;
		HttpUrl s = HttpUrl.get(serverUrl);
		return u.newBuilder().scheme(s.scheme()).host(s.host()).port(s.port()).build();
	}

	/** Cookie header value ("a=1; b=2") the session sends to url. */
	public static String getCookie(String url) {
		return header(jar.loadForRequest(resolve(url)));
	}

	/** Cookie header value of every session cookie. */
	public static String getCookieHeader() {
		synchronized (session) {
			return header(session.values());
		}
	}

	private static String header(Iterable<Cookie> cookies) {
		StringBuilder sb = new StringBuilder();
		for (Cookie c : cookies) {
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(c.name()).append('=').append(c.value());
		}
		return sb.toString();
	}

	public static void clearSession() {
		synchronized (session) {
			session.clear();
		}
	}

	public static synchronized void resetConnection() {
		if (http != null)
			http.connectionPool().evictAll();
	}

	public static synchronized void reset() {
		clearSession();
		resetConnection();
		http = null;
	}
}
