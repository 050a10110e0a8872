/*
 * Encrypts and decrypts strings with AES in GCM mode. The 16-byte key comes from a fixed string,
 * and a fresh random 12-byte IV is stored ahead of the ciphertext before Base64 encoding.
 * getDeciphered reverses that layout by splitting off the first 12 decoded bytes as the IV. main
 * prints the results of decrypting fixed sample inputs and of one encrypt-then-decrypt round trip.
 */
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decrypt {

	private static SecretKeySpec secretKey;
	/**
	 * This field is shared by every call, and encrypt and getDeciphered each overwrite it before
	 * building their key.
	 */
	private static byte[] key;
	private static String decryted;
	private static final String keyFileName = "key.properties";

	private static Logger fileLogger = LoggerFactory.getLogger("timeBased");
	private static Logger jdbcLogger = LoggerFactory.getLogger("Decrypt");

	private static StringWriter error = null;

	private static final int GCM_IV_LENGTH = 12;
	/**
	 * GCMParameterSpec takes the tag length in bits, so 16 bytes times Byte.SIZE gives 128.
	 */
	private static final int GCM_TAG_LENGTH = 16;

	public static void main(String[] args) throws BadPaddingException, IllegalBlockSizeException {

		System.out.println(getDeciphered("x2Dn+79YyBpd/C9tg6bwe3523iFzNY3WJ8jgOBjNVeaz6zZ75FR4MRnHc/BIJ3rDbRLeqVw8J4ZJyPTaED2bM9+ZtifotD9/4wgJXC2ijAUBMGbU2KyN2od1N8DJKDI6mHq1KBwU+uzVmNZhorDMFg=="));		
		System.out.println(getDeciphered("x2Dn+79YyBpd/C9tg6bwe3523iFzNY3WJ8jgOBjNVeaz6zZ75FR4MRnHc/BIJ3rDbRLeqVw8J4ZJyPTaED2bM9+ZtifotD9/4wgJXC2ijAUBMGbU2KyN2od1N8DJKDI6mHq1KBwU+uzVmNZhorDMFg=="));
		System.out.println(getDeciphered("c5088t9/6l6Br5HgDy0Osrq/95znlGrVSNX2BagewdfgSTdvxn4SKh22wa+oG/UVQX8qj8adjBrx9dFOZ50daNZVO34f6inWZ/KA4K9jHEFjKywcDpcfmoujJQoQx4dKqm58t3ntfz4RGLwhEsdVdg=="));
		String encrypted = encrypt("{\"host\":\"203.0.113.10\",\"port\":\"3306\",\"dbname\":\"sample_db\",\"login\":\"DB_USER_PLACEHOLDER\",\"pwd\":\"DB_PASSWORD_PLACEHOLDER\",\"db_type\":\"MYSQL\"}\n");
		System.out.println("Encrypted:" + encrypted);
		System.out.println(getDeciphered("XjjsUvpMF0jNj/neMcR6Kq07dC+7/eP1oLIchbxNGH4IkIbUNSKDdd+m7MPZAQrmhcf0qHLp1W/GS+CAslelPvzeg6eHsYyLMh1Ztpi4cZLtXzzAsAJgTxN7OBUfkwGy3K52C7wzv59aTJJQOoez4x9dNPzqaOvofGtm5uKkdTV7bKJGh2Vu"));
		System.out.println(getDeciphered("Df0M5C1Zvkuvs+OkTJDp0CWBw8aCELQddfK2eGLMD3BjJFRwETZ/HzElZ0FooGZA"));
		System.out.println("Decrypted:" + getDeciphered(encrypted));
	}

	public static String encrypt(String privateString) throws IllegalBlockSizeException, BadPaddingException {
		try {
			String cipherKey="CIPHER_KEY_PLACEHOLDER";
			key = cipherKey.getBytes("UTF-8");
			// Arrays.copyOf cuts longer key bytes to 16 and pads shorter ones with zero bytes,
			// giving an AES-128 key either way.
			key = Arrays.copyOf(key, 16);
			SecretKey skey = new SecretKeySpec(key, "AES");

			byte[] iv = new byte[GCM_IV_LENGTH];
			(new SecureRandom()).nextBytes(iv);

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			GCMParameterSpec ivSpec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, iv);
			cipher.init(Cipher.ENCRYPT_MODE, skey, ivSpec);

			byte[] ciphertext = cipher.doFinal(privateString.getBytes("UTF8"));
			// doFinal appends the 16-byte tag, so a 10-byte plaintext yields 26 bytes. With the IV
			// that makes 38 bytes, which encodes to 52 Base64 characters.
			byte[] encrypted = new byte[iv.length + ciphertext.length];

			System.arraycopy(iv, 0, encrypted, 0, iv.length);
			System.arraycopy(ciphertext, 0, encrypted, iv.length, ciphertext.length);

			String encoded = Base64.getEncoder().encodeToString(encrypted);
			return encoded;
		} catch (Exception e) {
			fileLogger.error(e.getLocalizedMessage());
		}
		// Any failure is logged and turns into an empty string, not an exception.
		return "";
	}

	public static String getDeciphered(String encrypted) {
		String decrypted = null;
		try {
			String cipherKey="CIPHER_KEY_PLACEHOLDER";
			key = cipherKey.getBytes("UTF-8");
			key = Arrays.copyOf(key, 16); // use only first 128 bit
			SecretKey skey = new SecretKeySpec(key, "AES");

			// Input that is not valid Base64 makes the decoder throw IllegalArgumentException.
			// That type is not in the catch list below, so it reaches the caller.
			byte[] decoded = Base64.getDecoder().decode(encrypted);

			byte[] iv = Arrays.copyOfRange(decoded, 0, GCM_IV_LENGTH);

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			GCMParameterSpec ivSpec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, iv);
			cipher.init(Cipher.DECRYPT_MODE, skey, ivSpec);

			// A wrong key or altered data fails the tag check with an AEADBadTagException. That is
			// a BadPaddingException, so it is caught below.
			byte[] ciphertext = cipher.doFinal(decoded, GCM_IV_LENGTH, decoded.length - GCM_IV_LENGTH);
			decrypted = new String(ciphertext, "UTF8");
			return decrypted;
		} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e) {
			decryted = null;
			fileLogger.error(e.getLocalizedMessage());
		}
		// decryted is only ever assigned null in this class, so this line yields null. It is
		// reached only after a caught failure, and the success path returns untrimmed text
		// earlier.
		return ((decryted != null) ? decryted.trim() : decryted);
	}

}
