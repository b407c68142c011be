package net.taldatec.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.tomcat.util.codec.binary.Base64;

/**
 * Erzeugt die Session-Hashes der JSON-Anmeldungen. Der Schlüssel wird bei jedem Start neu erzeugt,
 * ein Hash gilt also nur bis zum nächsten Neustart.
 */
public class Encrypt {

	private static final SecureRandom random = new SecureRandom();
	/**
	 * Created on first use; getKey is synchronized so concurrent first calls share one key.
	 */
	private static SecretKey key = null;

	private static synchronized SecretKey getKey() throws GeneralSecurityException {
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128, random);
			key = generator.generateKey();
		}
		return key;
	}

	/**
	 * Verschlüsselt die Werte der Session (AES, zufälliger IV vorangestellt) und liefert sie als Base64
	 */
	public static String encryptStatelessSession(String loginNm, String password, Date loginTs, long sessionId,
			Integer employeeId, String pin, Integer drawerNo) {
		// Fields are joined by "\n"; null values appear as "null" and a null loginTs as empty, so
		// a session with sessionId 5, drawer 3 and no employee gives
		// "user\npw\n\n5\nnull\nnull\n3".
		String s = loginNm + "\n" + password + "\n" + (loginTs == null ? "" : loginTs.getTime()) + "\n" + sessionId + "\n"
				+ employeeId + "\n" + pin + "\n" + drawerNo;
		try {
			// A fresh 16-byte IV, the AES block size, for every call, so equal sessions give
			// different hashes.
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));
			byte[] b = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, b, 0, iv.length);
			System.arraycopy(encrypted, 0, b, iv.length, encrypted.length);
			// The IV comes first so the first 16 bytes can be read back. Example: 30 bytes of text
			// pad to 32, plus 16 of IV is 48 bytes, or 64 Base64 characters.
			return Base64.encodeBase64String(b);
		} catch (GeneralSecurityException e) {
			// Turned unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
