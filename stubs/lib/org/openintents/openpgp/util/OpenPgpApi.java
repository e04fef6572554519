/*
 * Stand-in for the API class of the OpenPGP API library (org.sufficientlysecure:openpgp-api, the
 * service interface of OpenKeychain), which no registry here serves. It does the work itself with
 * javax.crypto instead of calling the provider app: each user id stands for a key derived from it
 * (the stand-in's keys carry no passphrase, so a given one is accepted as is). A message holds the
 * AES-GCM session key sealed for each recipient's key, then the AES-GCM sealed data, optionally in
 * "PGP MESSAGE" ASCII armour.
 */
package org.openintents.openpgp.util;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs the OpenPGP actions ENCRYPT, DECRYPT_VERIFY and GET_KEY_IDS.
 */
public class OpenPgpApi {
	private static final String ACTION_ENCRYPT = "org.openintents.openpgp.action.ENCRYPT";
	private static final String ACTION_DECRYPT_VERIFY = "org.openintents.openpgp.action.DECRYPT_VERIFY";
	private static final String ACTION_GET_KEY_IDS = "org.openintents.openpgp.action.GET_KEY_IDS";
	private static final String EXTRA_ACCOUNT_NAME = "account_name";
	private static final String EXTRA_USER_IDS = "user_ids";
	private static final String EXTRA_ASCII_ARMOR = "ascii_armor";
	private static final String RESULT_CODE = "result_code";
	private static final String RESULT_KEY_IDS = "key_ids";
	private static final int RESULT_CODE_ERROR = 0;
	private static final int RESULT_CODE_SUCCESS = 1;
	private static final String ARMOR_BEGIN = "-----BEGIN PGP MESSAGE-----";
	private static final String ARMOR_END = "-----END PGP MESSAGE-----";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String mService;

	/**
	 * An API for the caller's context on the service of a bound OpenPgpServiceConnection (null
	 * when it is not bound).
	 */
	public OpenPgpApi(Context context, String service) {
		mService = service;
	}

	/**
	 * Runs the action of data, reading is and writing os where the action has data. ENCRYPT takes
	 * "user_ids" (String[] or String, else "account_name") and "ascii_armor"; DECRYPT_VERIFY takes
	 * "account_name"; GET_KEY_IDS answers "key_ids" for "user_ids". Returns an Intent with
	 * "result_code" 1 on success, 0 on an error (also without a bound service); never null.
	 */
	public Intent executeApi(Intent data, InputStream is, OutputStream os) {
		Intent result = new Intent();
		try {
			if (mService == null)
				throw new IOException("OpenPGP service not bound");
			String action = data.getAction();
			if (ACTION_GET_KEY_IDS.equals(action)) {
				String[] userIds = userIds(data);
				long[] keyIds = new long[userIds.length];
				for (int i = 0; i < userIds.length; i++)
					keyIds[i] = ByteBuffer.wrap(digest(userIds[i])).getLong();
				result.putExtra(RESULT_KEY_IDS, keyIds);
			}
			else if (ACTION_ENCRYPT.equals(action)) {
				byte[] message = encrypt(userIds(data), read(is));
				os.write(data.getBooleanExtra(EXTRA_ASCII_ARMOR, false) ? armor(message) : message);
			}
			else if (ACTION_DECRYPT_VERIFY.equals(action))
				os.write(decrypt(data.getStringExtra(EXTRA_ACCOUNT_NAME), dearmor(read(is))));
			else
				throw new IOException("Unsupported action " + action);
			result.putExtra(RESULT_CODE, RESULT_CODE_SUCCESS);
		}
		catch (IOException | GeneralSecurityException | RuntimeException e) {
			result.putExtra(RESULT_CODE, RESULT_CODE_ERROR);
		}
		return result;
	}

	private static String[] userIds(Intent data) throws IOException {
		Object extra = (data.getExtras() == null) ? null : data.getExtras().get(EXTRA_USER_IDS);
		String[] userIds = (extra instanceof String[]) ? (String[]) extra : null;
		if (extra instanceof String)
			userIds = new String[] { (String) extra };
		if (userIds == null && data.getStringExtra(EXTRA_ACCOUNT_NAME) != null)
			userIds = new String[] { data.getStringExtra(EXTRA_ACCOUNT_NAME) };
		if (userIds == null || userIds.length == 0)
			throw new IOException("No user id");
		return userIds;
	}

	private static byte[] encrypt(String[] userIds, byte[] plain) throws IOException, GeneralSecurityException {
		byte[] sessionKey = new byte[32];
		RANDOM.nextBytes(sessionKey);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		out.writeByte(userIds.length);
		for (String userId : userIds) {
			byte[] sealedKey = seal(digest(userId), sessionKey);
			out.writeShort(sealedKey.length);
			out.write(sealedKey);
		}
		out.write(seal(sessionKey, plain));
		return buffer.toByteArray();
	}

	private static byte[] decrypt(String userId, byte[] message) throws IOException, GeneralSecurityException {
		if (userId == null)
			throw new IOException("No account");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
		byte[] sessionKey = null;
		for (int count = in.readUnsignedByte(); count > 0; count--) {
			byte[] sealedKey = new byte[in.readUnsignedShort()];
			in.readFully(sealedKey);
			if (sessionKey == null) {
				try {
					sessionKey = open(digest(userId), sealedKey);
				}
				catch (GeneralSecurityException e) {
					// sealed for another recipient
				}
			}
		}
		if (sessionKey == null)
			throw new GeneralSecurityException("Not encrypted for " + userId);
		return open(sessionKey, read(in));
	}

	/** The key of a user id: SHA-256 of it. */
	private static byte[] digest(String userId) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-256").digest(("OpenPGP key of " + userId).getBytes(UTF8));
	}

	private static byte[] seal(byte[] key, byte[] plain) throws GeneralSecurityException {
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		byte[] sealed = cipher.doFinal(plain);
		byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, result, iv.length, sealed.length);
		return result;
	}

	private static byte[] open(byte[] key, byte[] sealed) throws GeneralSecurityException {
		if (sealed.length < 12)
			throw new GeneralSecurityException("Message too short");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
		return cipher.doFinal(sealed, 12, sealed.length - 12);
	}

	private static byte[] armor(byte[] message) {
		return (ARMOR_BEGIN + "\n\n" + Base64.encodeToString(message, Base64.DEFAULT) + ARMOR_END + "\n").getBytes(UTF8);
	}

	private static byte[] dearmor(byte[] input) throws IOException {
		String text = new String(input, UTF8).trim();
		if (!text.startsWith(ARMOR_BEGIN))
			return input;
		int end = text.indexOf(ARMOR_END);
		if (end < 0)
			throw new IOException("Armour end missing");
		return Base64.decode(text.substring(ARMOR_BEGIN.length(), end).replaceAll("\\s", ""), Base64.DEFAULT);
	}

	private static byte[] read(InputStream is) throws IOException {
		if (is == null)
			throw new IOException("No input");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = is.read(chunk)) > 0; )
			buffer.write(chunk, 0, n);
		return buffer.toByteArray();
	}
}
