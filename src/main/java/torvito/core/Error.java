package torvito.core;

/** Failure kinds of a Result; the same kinds as moo.locker.core.ErrorCode. */
public enum Error {
	OFFLINE, NETWORK, DATA, CUSTOM, EMPTY
}
