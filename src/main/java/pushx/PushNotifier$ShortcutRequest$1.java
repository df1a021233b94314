package pushx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

/**
 * Builds a home-screen shortcut from downloaded icon bytes in the background, then reports a
 * success or failure count.
 */
final class PushNotifier$ShortcutRequest$1 extends BaseAsyncTask {
    final PushNotifier.ShortcutRequest this$0;

    PushNotifier$ShortcutRequest$1(PushNotifier.ShortcutRequest request) {
        this.this$0 = request;
    }

    protected final Object doInBackground(Object[] params) {
        return createShortcut(params);
    }

    protected final void onPostExecute(Object result) {
        if (((Boolean) result).booleanValue()) {
            StatsReporter.reportCount("Push_Create_Icon_SUCCESS");
            return;
        }
        StatsReporter.reportCount("Push_Create_Icon_FAIL");
    }

    private Boolean createShortcut(Object[] params) {
        try {
            byte[] data = (byte[]) params[0];
            Bitmap bitmap = BitmapDecoder.decode(data);
            // Bytes that cannot be decoded give no shortcut.
            if (bitmap == null) {
                return Boolean.valueOf(false);
            }
            int i = (int) this.this$0.context.getResources().getDimension(17104896);
            // Scaled to a square whose side comes from the dimension resource read above.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, i, i, true);
            Intent intent;
            // "intent:" URIs and other URIs take different parse flags. A parse error throws and
            // ends in false.
            if (this.this$0.uri.startsWith("intent:")) {
                intent = Intent.parseUri(this.this$0.uri, 1);
                if (intent == null) {
                   return Boolean.valueOf(false);
                }
            } else {
                intent = Intent.parseUri(this.this$0.uri, 0);
                if (intent == null) {
                    return Boolean.valueOf(false);
                }
            }
            // Whatever the URI asks for, the shortcut can only start an activity found by
            // resolution, and it grants no URI permissions.
            restrictToBrowsable(intent);
            if ((this.this$0.context != null) && (!TextUtils.isEmpty(this.this$0.label)) && (intent != null) && (scaledBitmap != null)) {
                intent.putExtra("shortcut_extra", this.this$0.label);
                return ShortcutCreator.create(this.this$0.context, this.this$0.label, intent, scaledBitmap);
            }
            return Boolean.valueOf(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.valueOf(false);
    }

    /**
     * Clears the explicit component and selector, adds BROWSABLE and strips every URI grant flag.
     * The result can only reach activities that accept browsable intents.
     */
    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        // setSelector exists only from API 15.
        if (Build.VERSION.SDK_INT >= 15) {
            intent.setSelector(null);
        }
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }
}
