/*
 * Encrypts bytes with DES in CBC mode with PKCS5 padding, using the key bytes as both key and
 * initialization vector.
 */
package pushx;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesUtils {

    public static byte[] encryptDes(byte[] inputData, byte[] secretKey) {
        byte[] iv = secretKey;

        // Null or empty input gives null, and so does any failure, such as a key DES cannot use.
        try {
            if (inputData == null || inputData.length <= 0) {
                return null;
            }

            IvParameterSpec ivspec = new IvParameterSpec(iv);

            SecretKeySpec skeySpec = new SecretKeySpec(secretKey, "DES");

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
            return cipher.doFinal(inputData);
        } catch (Exception ex) {

        }
        return null;
    }
}
