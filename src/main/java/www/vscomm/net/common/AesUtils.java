/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS#5 padding, and hashes bytes
 * with MD5, whose 16-byte digest has the length an AES-128 key needs. Both AES calls share one
 * helper that builds a new Cipher each time and turns every failure into null.
 */
package www.vscomm.net.common;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (ECB, PKCS#5 padding) with a 16-byte key, and md5 to make such a key.
 */
public class AesUtils {
	private static byte[] aes(int mode, byte[] data, int offset, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			// Everything from offset to the end of the array is processed, so the result's length
			// comes from data.length minus offset.
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (Exception e) {
			// A key of the wrong length or bad padding on decrypt lands here, so callers must
			// check for null.
			return null;
		}
	}

	public static byte[] aesEncrypt(byte[] data, int offset, byte[] key) {
		return aes(Cipher.ENCRYPT_MODE, data, offset, key);
	}

	public static byte[] aesDecrypt(byte[] data, int offset, byte[] key) {
		return aes(Cipher.DECRYPT_MODE, data, offset, key);
	}

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			return null;
		}
	}
}
