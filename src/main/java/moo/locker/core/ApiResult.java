package moo.locker.core;

import com.moolocker.R;

import moo.locker.util.AppResources;

/**
 * Outcome of a backend call: success when the error is null. data is the response body String
 * from ApiClient, a parsed model from a backend, or the server's message with ErrorCode.CUSTOM.
 */
public class ApiResult {
	private final ErrorCode error;
	private final Object data;

	public ApiResult(ErrorCode error) {
		this(error, null);
	}

	public ApiResult(ErrorCode error, Object data) {
		this.error = error;
		this.data = data;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public Object getData() {
		return data;
	}

	public ErrorCode getErrorCode() {
		return error;
	}

	/** The user text for the failure: the carried message for CUSTOM, null on success. */
	public String getMessage() {
		if (error == ErrorCode.CUSTOM && data != null)
			return String.valueOf(data);
		return getErrorMessage(error);
	}

	public String getErrorMessage() {
		return getMessage();
	}

	public static String getErrorMessage(ErrorCode error) {
		if (error == null)
			return null;
		switch (error) {
			case OFFLINE:
				return AppResources.getString(R.string.no_internet_connection);
			case NETWORK:
				return AppResources.getString(R.string.connection_problem);
			case EMPTY:
				return AppResources.getString(R.string.no_data);
			default:
				return AppResources.getString(R.string.data_error);
		}
	}
}
