/*
 * Decrypts hex-encoded AES data with a key derived from a seed string. decrypt turns the seed into
 * bytes and uses them to seed a SHA1PRNG from the nested provider, which serves as the random
 * source for a 128-bit AES KeyGenerator. It then decodes the hex ciphertext and runs a
 * default-mode AES cipher. The key comes out the same each time only if the seeded generator
 * returns the same bytes for the same seed.
 */
package app.util;

import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	public static String version = "1.4.7";
	public static String decrypt(String seed, String encrypted) throws Exception {
		byte [] rawKey = CryptoUtil.deriveKey(seed.getBytes());
		byte [] enc = CryptoUtil.hexToBytes(encrypted);
		byte[] result = CryptoUtil.aesDecrypt(rawKey, enc);
		// Both the seed bytes and the plaintext use the platform default charset.
		return new String(result);
	}
	private static byte[] deriveKey(byte[] seed) throws Exception {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", new Sha1PrngProvider());
		sr.setSeed(seed);
		kgen.init(128, sr);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		return raw;
	}
	private static byte[] aesDecrypt(byte[] key, byte[] encrypted) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}
	public static byte[] hexToBytes(String encoded) {
		// Two hex digits make one byte, so "0aff" gives {10, -1}; an odd trailing digit is
		// ignored, and a non-hex pair throws NumberFormatException.
		int size = encoded.length()/2;
		byte[] result = new byte[size];
		for(int i=0; i<size; i++) {
			byte b = Integer.valueOf(encoded.substring(i*2, i*2+2), 16).byteValue();
			result[i] = b;
		}
		return result;
	}

	public static class Sha1PrngProvider extends Provider {
		public Sha1PrngProvider() {
			// Maps the SHA1PRNG name to an implementation class name that is looked up when
			// getInstance is called with this provider.
			super("Crypto", 1.0, "HARMONY (SHA1 digest; SecureRandom; SHA1withDSA signature)");
			put("SecureRandom.SHA1PRNG", "org.apache.harmony.security.provider.crypto.SHA1PRNG_SecureRandomImpl");
			put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
		}
	}
}
