package moo.locker.backend.model;

/** Base server response; field names are the JSON keys (same as torvito.backend.model.Response). */
public class Response {

	public boolean success;

	public String message;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
