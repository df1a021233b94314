/*
 * Thin wrappers over android.util.Base64 with DEFAULT flags, so encoded output is wrapped with
 * newlines.
 */
package pushx;

import android.util.Base64;

public final class Base64Utils {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.DEFAULT);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
