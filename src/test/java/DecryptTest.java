/*
 * Checks that Decrypt.getDeciphered undoes Decrypt.encrypt on a JSON string. It also checks that
 * replacing the first four ciphertext characters makes it return null rather than throw.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DecryptTest {

	@Test
	void textComesBackAndGarbledCiphertextGivesNull() throws Exception {
		String json = "{\"bucket\":\"edm-sample/\",\"directory\":\"jars/\"}";
		String encrypted = Decrypt.encrypt(json);
		assertEquals(json, Decrypt.getDeciphered(encrypted));
		assertNull(Decrypt.getDeciphered("AAAA" + encrypted.substring(4)));
	}
}
