package moo.locker.core;

import java.io.IOException;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One request of ApiClient. Params go in the query for GET and as a form body for POST; without
 * get()/post() a request with params is a POST, one without a GET. The tag names it in the log.
 */
public class ApiRequest {
	private String url;
	private Map<String, String> params;
	private String tag;
	private String method;
	private String userAgent;
	private CacheControl cacheControl;

	public ApiRequest url(String url) {
		this.url = url;
		return this;
	}

	public ApiRequest setUrl(String url) {
		return url(url);
	}

	public ApiRequest params(Map<String, String> params) {
		this.params = params;
		return this;
	}

	public ApiRequest setParams(Map<String, String> params) {
		return params(params);
	}

	public ApiRequest tag(String tag) {
		this.tag = tag;
		return this;
	}

	public ApiRequest setTag(String tag) {
		return tag(tag);
	}

	public ApiRequest get() {
		method = "GET";
		return this;
	}

	public ApiRequest post() {
		method = "POST";
		return this;
	}

	public ApiRequest userAgent(String userAgent) {
		this.userAgent = userAgent;
		return this;
	}

	/** Always asks the network, never a cached answer. */
	public ApiRequest forceRefresh() {
		cacheControl = CacheControl.FORCE_NETWORK;
		return this;
	}

	/** The answer is not stored in a cache. */
	public ApiRequest ignoreCache() {
		cacheControl = new CacheControl.Builder().noCache().noStore().build();
		return this;
	}

	/** The okhttp3.Call for this request, not yet run. */
	public Call build() {
		HttpUrl u = ApiClient.resolve(url);
		boolean post = method != null ? method.equals("POST") : params != null && !params.isEmpty();
		Request.Builder rb = new Request.Builder().tag(tag);
		if (post) {
			FormBody.Builder body = new FormBody.Builder();
			if (params != null)
				for (Map.Entry<String, String> e : params.entrySet())
					if (e.getKey() != null && e.getValue() != null)
						body.add(e.getKey(), e.getValue());
			rb.post(body.build());
		} else if (params != null) {
			HttpUrl.Builder ub = u.newBuilder();
			for (Map.Entry<String, String> e : params.entrySet())
				if (e.getKey() != null && e.getValue() != null)
					ub.addQueryParameter(e.getKey(), e.getValue());
			u = ub.build();
		}
		rb.url(u);
		String ua = userAgent != null ? userAgent : ApiClient.userAgent;
		if (ua != null)
			rb.header("User-Agent", ua);
		if (cacheControl != null)
			rb.cacheControl(cacheControl);
		return ApiClient.http().newCall(rb.build());
	}

	/** Runs the request: the body String on HTTP 2xx, else ErrorCode.NETWORK. */
	public ApiResult execute() {
		Logger.d("request " + tag + ": " + url);
		try {
			Response response = build().execute();
			try {
				if (!response.isSuccessful())
					return new ApiResult(ErrorCode.NETWORK);
				return new ApiResult(null, response.body() == null ? null : response.body().string());
			} finally {
				response.close();
			}
		} catch (IOException | IllegalArgumentException e) {
			Logger.d("request " + tag + " failed: " + e);
			return new ApiResult(ErrorCode.NETWORK);
		}
	}
}
