package com.calvodex.servicedesk.utils.crypto;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of stored settings (AES-GCM, key from the crypt tag); on a crypt-tag change the
 * encrypted settings are re-encrypted with the new tag.
 */
public class SDEncryptionHandlerImpl {

	/** GlobalConfig settings (category, parameter) of the service desk kept encrypted. */
	private static final String[][] ENCRYPTED_SETTINGS = {{"MailServer", "Password"}};

	/** The crypt tag the seed data (conf/data.sql) is encrypted with. */
	public static final String SEED_CRYPT_TAG = "servicedesk";

	/** The installation's crypt tag: system property sdp.crypttag. */
	public static String getCryptTag() {
		return System.getProperty("sdp.crypttag", SEED_CRYPT_TAG);
	}

	public static String encrypt(String text, String cryptTag) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, cryptTag, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
	}

	public static String decrypt(String text, String cryptTag) throws Exception {
		byte[] data = Base64.getDecoder().decode(text);
		return new String(cipher(Cipher.DECRYPT_MODE, cryptTag, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String cryptTag, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(cryptTag.getBytes(StandardCharsets.UTF_8)), "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	public void handleConfiguration(String oldCryptTag, String newCryptTag) throws Exception {
		for (String[] setting : ENCRYPTED_SETTINGS) {
			reEncrypt(setting[0], setting[1], oldCryptTag, newCryptTag);
		}
	}

	/** Re-encrypts one GlobalConfig value, when present, from the old tag to the new. */
	public static void reEncrypt(String category, String parameter, String oldCryptTag, String newCryptTag) throws Exception {
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
		if (value != null) {
			GlobalConfigUtil.getInstance().setGlobalConfigValue(parameter, category, encrypt(decrypt(value, oldCryptTag), newCryptTag));
		}
	}
}
