package pushx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;

/**
 * Decodes, scales and encodes the pictures of push messages.
 */
public final class BitmapUtil {

    /** The picture in the bytes, null for no bytes or bytes that are no picture. */
    public static Bitmap decodeBytes(byte[] data) {
        return data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** The picture scaled from width x height to newWidth x newHeight. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int newWidth, int newHeight) {
        if (bitmap == null || width <= 0 || height <= 0 || newWidth <= 0 || newHeight <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /** The picture taken as drawn for 160 dpi, scaled to the screen's densityDpi. */
    public static Bitmap scaleByDensity(Bitmap bitmap, int densityDpi) {
        if (bitmap == null || densityDpi <= 0) {
            return bitmap;
        }
        return scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * densityDpi / DisplayMetrics.DENSITY_DEFAULT,
                bitmap.getHeight() * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /** The picture as PNG bytes. */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
