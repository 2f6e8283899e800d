/*
 * Holds one AES decryption cipher in ECB mode without padding, set up once and reused for each
 * call.
 */
package dorrerix;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class aes 
{
	private Cipher cipher;
	public aes(byte[] key) throws Exception
	{
		// Without padding, data length must be a multiple of 16 bytes or doFinal throws.
		cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
	}
	// decrypts the block in place
	public void decrypte(byte[] data) throws Exception
	{
		// Output can overwrite input because unpadded ECB returns as many bytes as it reads.
		cipher.doFinal(data, 0, data.length, data, 0);
	}
}
