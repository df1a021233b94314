/*
 * Encrypts a message with RSA and PKCS#1 padding under a built-in public key. The key is loaded on
 * first use and kept in a static field.
 */
package pushx;

import javax.crypto.Cipher;

public final class RsaEncrypter {
    private static RsaPublicKeyLoader key = null;

    public static byte[] encrypt(final byte[] message) {
        if (key == null) {
            try {
                final byte[] der = Base64Utils.decode("MIGfMA0GCSqGSIb3DQEB" + "AQUAA4GNADCBiQKBgQC7" + "9aaj3GEdtzUM1hsa9gtV"
                        + "6wbd\riZr0BApUzNpDyWgycMD" + "cY9Gf48Kl4MRG2qi/oWr" + "cxmHM4p9KXyHqMEzXjdJ"
                        + "VYX3b\rv6hVX2r8CakHTHa" + "S3AAXPEdaLfDundI8Ru/" + "YiJ7MI0CfWCmsYCAJvno"
                        + "6110qWqnk\rJYRcVaA4oEhz" + "Pqz0cwIDAQAB");
                key = new RsaPublicKeyLoader(der);
            } catch (final Exception e) {
                return null;
            }
        }
        
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key.publicKey);
			return cipher.doFinal(message);
		} catch (final Exception e) {
			return null;
		}
	}
}
