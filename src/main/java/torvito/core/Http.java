package torvito.core;

import java.util.Map;

import moo.locker.core.ApiClient;
import moo.locker.core.ApiRequest;

/**
 * The app's names for moo.locker.core.ApiClient. create() gives a request whose get()/post() only
 * set the method and whose execute() runs it; getInstance().url(u) gives one whose get()/post()
 * run it. Either way Result.getData() is the response body String.
 */
public class Http {
	public static String userAgent;
	private static final Client client = new Client();
	private final ApiRequest request = ApiClient.getInstance().newRequest();

	public static Http create() {
		return new Http();
	}

	public static Client getInstance() {
		return client;
	}

	/** For a raw okhttp3.Call: client().request(url).build(). */
	public static ApiClient client() {
		return ApiClient.client();
	}

	public Http setUrl(String url) {
		request.url(url);
		return this;
	}

	public Http url(String url) {
		return setUrl(url);
	}

	public Http setParams(Map<String, String> params) {
		request.params(params);
		return this;
	}

	public Http params(Map<String, String> params) {
		return setParams(params);
	}

	public Http setTag(String tag) {
		request.tag(tag);
		return this;
	}

	public Http tag(String tag) {
		return setTag(tag);
	}

	public Http get() {
		request.get();
		return this;
	}

	public Http post() {
		request.post();
		return this;
	}

	public Http forceRefresh() {
		request.forceRefresh();
		return this;
	}

	public Http ignoreCache() {
		request.ignoreCache();
		return this;
	}

	public Result execute() {
		return Result.of(request.userAgent(userAgent).execute());
	}

	public static String getServerUrl() {
		return ApiClient.serverUrl;
	}

	public static String getCookie(String url) {
		return ApiClient.getCookie(url);
	}

	public static String getCookieHeader() {
		return ApiClient.getCookieHeader();
	}

	public static void resetConnection() {
		ApiClient.resetConnection();
	}

	public static void clearSession() {
		ApiClient.clearSession();
	}

	/** Forgets the session and drops the connections (logout). */
	public static void reset() {
		ApiClient.reset();
	}

	public static class Client {
		public Request url(String url) {
			return new Request().url(url);
		}
	}

	/** A request run by its get() or post(). */
	public static class Request {
		private final Http http = new Http();

		public Request url(String url) {
			http.url(url);
			return this;
		}

		public Request params(Map<String, String> params) {
			http.params(params);
			return this;
		}

		public Request tag(String tag) {
			http.tag(tag);
			return this;
		}

		public Result get() {
			return http.get().execute();
		}

		public Result post() {
			return http.post().execute();
		}
	}
}
