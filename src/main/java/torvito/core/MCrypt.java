package torvito.core;

import moo.locker.common.Crypto;

/** The app's name for moo.locker.common.Crypto. */
public class MCrypt extends Crypto {
	public static String bytesToString(byte[] data) {
		return encode(data);
	}
}
