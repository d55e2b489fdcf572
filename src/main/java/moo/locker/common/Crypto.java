package moo.locker.common;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The protocol's cipher: AES/CBC/PKCS5Padding over the UTF-8 text, carried as lowercase hex.
 * Key and IV (16 characters each) are the system properties "moolocker.crypt.key" and
 * "moolocker.crypt.iv"; the server shares them.
 */
public class Crypto {
	public static final String DEFAULT_KEY = "m00l0ck3rK3y2018";
	public static final String DEFAULT_IV = "m00l0ck3rIv20180";

	private final SecretKeySpec key = new SecretKeySpec(
			System.getProperty("moolocker.crypt.key", DEFAULT_KEY).getBytes(StandardCharsets.UTF_8), "AES");
	private final IvParameterSpec iv = new IvParameterSpec(
			System.getProperty("moolocker.crypt.iv", DEFAULT_IV).getBytes(StandardCharsets.UTF_8));

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	/** @param hex the hex text encode gave */
	public byte[] decrypt(String hex) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, iv);
		return cipher.doFinal(decode(hex));
	}

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return sb.toString();
	}

	public static byte[] decode(String hex) {
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}
}
