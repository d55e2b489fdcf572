package torvito.core;

import moo.locker.core.ApiResult;
import moo.locker.core.ErrorCode;

/** Outcome of a backend call: moo.locker.core.ApiResult with the failure kind as an Error. */
public class Result extends ApiResult {

	public Result(Error error) {
		this(error, null);
	}

	public Result(Error error, Object data) {
		super(error == null ? null : ErrorCode.valueOf(error.name()), data);
	}

	static Result of(ApiResult result) {
		ErrorCode code = result.getErrorCode();
		return new Result(code == null ? null : Error.valueOf(code.name()), result.getData());
	}

	public Error getError() {
		ErrorCode code = getErrorCode();
		return code == null ? null : Error.valueOf(code.name());
	}

	public static String getErrorMessage(Error error) {
		return ApiResult.getErrorMessage(error == null ? null : ErrorCode.valueOf(error.name()));
	}
}
