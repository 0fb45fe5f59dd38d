/*
 * Stand-in for the dorlatro tracking SDK (it.dorlatro.sdk.compress): KeyEncoder, the encoded (SHA-1)
 * value of a device identifier that the start reply names.
 */
package it.dorlatro.sdk.compress;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class KeyEncoder {

	private KeyEncoder() {
	}

	/** SHA-1 hex of the device's value for this identifier, or "" when the device has none. */
	public static String encode(String identifierName) {
		String value = Prefs.get("identifier_" + identifierName);
		if (value == null) {
			return "";
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
