/*
 * Builds an RSAPublicKey from DER bytes. It accepts either the full encoding, or a 140-byte body
 * to which a fixed prefix is added, and parses the result as an X.509 key spec.
 */
package pushx;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public final class RsaPublicKeyLoader {
	private final static byte[] derHeader = new byte[] {
            0x30, (byte) 0x81, (byte) 0x9F,
            0x30, 0x0D,
            0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
            (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01,
            0x05, 0x00,
            0x03, (byte) 0x81, (byte) 0x8D, 0x00
    };

	RSAPublicKey publicKey;
	
	public RsaPublicKeyLoader(final byte[] der) throws Exception {
        byte[] data = null;
        // The length decides the form. 140 bytes get the prefix added, 162 bytes (140 plus the
        // 22-byte prefix) are used as given, and any other length throws.
        if (der.length == 140) {
            data = new byte[derHeader.length + der.length];
            int count = 0;
            for (int i = 0; i < derHeader.length; i++) {
                data[count++] = derHeader[i];
            }
            for (int i = 0; i < der.length; i++) {
                data[count++] = der[i];
            }
        } else if (der.length == 140 + derHeader.length) {
            data = der;
        } else {
            throw new Exception("Invalid Buffer Length: " + der.length + " of " + "Public Key");
        }
        final KeyFactory factory = KeyFactory.getInstance("RSA");
        final X509EncodedKeySpec key = new X509EncodedKeySpec(data);
        try {
            // Errors from parsing the key reach the caller unchanged.
            publicKey = (RSAPublicKey) factory.generatePublic(key);
        } catch (final Exception e) {
        	throw e;
        }
	}
	
}
