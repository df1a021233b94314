/*
 * Encrypts a byte array with DES in CBC mode with PKCS5 padding, using the key bytes as both the
 * key and the IV.
 */
package pushx;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密
 */
public final class DesCrypto {
    public static byte[] encryptDes(byte[] msg, byte[] key) {
        try {
            // A null or empty message returns null, not an empty array.
            if (msg == null || msg.length <= 0) {
                return null;
            }
            // The IV must be 8 bytes for DES, so a key of any other length makes init throw, and
            // the catch returns null.
            IvParameterSpec ips = new IvParameterSpec(key);
            SecretKeySpec sks = new SecretKeySpec(key, "DES");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sks, ips);
            return cipher.doFinal(msg);
        } catch (Exception e) {
            return null;
        }

    }
}
