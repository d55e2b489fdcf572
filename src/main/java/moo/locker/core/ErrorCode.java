package moo.locker.core;

/** Failure kinds of an ApiResult. */
public enum ErrorCode {
	OFFLINE, NETWORK, DATA, CUSTOM, EMPTY
}
