/*
 * Returns the MD5 digest of a string's default-charset bytes as 32 lowercase hex characters, or
 * null if hashing fails, null input included.
 */
package pushx;

import java.security.MessageDigest;

public final class Md5Utils {

    public static String md5(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes());
            final byte[] resultByte = messageDigest.digest();
            final StringBuffer buf = new StringBuffer("");

            for (int i = 0; i < resultByte.length; i++) {
                int b = resultByte[i];
                // Maps signed bytes to 0..255 and pads values below 16, so byte -1 gives "ff" and
                // 5 gives "05".
                if (b < 0) {
                    b += 256;
                }
                if (b < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(b));
            }
            return buf.toString();
        } catch (Exception e) {
        }
        return null;
    }
}
