/*
 * Creates a home-screen shortcut off the main thread. It decodes the downloaded icon bytes, scales
 * them to the launcher icon size, parses the request's uri into an Intent, strips that intent down
 * to a browsable one and hands label, intent and icon to ShortcutCreator. The Boolean outcome is
 * then counted on the main thread as Push_Create_Icon_SUCCESS or Push_Create_Icon_FAIL.
 */
package pushx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

final class PushNotifier$ShortcutRequest$1 extends BaseAsyncTask {
    final PushNotifier.ShortcutRequest request;

    PushNotifier$ShortcutRequest$1(PushNotifier.ShortcutRequest request) {
        this.request = request;
    }

    /**
     * params[0] must hold the icon as a byte array; anything else fails the cast inside and counts
     * as a failure.
     */
    protected final Object doInBackground(Object[] params) {
        return createShortcut(params);
    }

    protected final void onPostExecute(Object result) {
        // createShortcut returns a Boolean on every path, so this unboxing always has a value.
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
            if (bitmap == null) {
                return Boolean.valueOf(false);
            }
            // The launcher icon dimension in pixels, truncated to int and used for both sides, so
            // the icon is scaled square.
            int iconSize = (int) this.request.context.getResources().getDimension(android.R.dimen.app_icon_size);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
            Intent intent;
            // "intent:" URIs are parsed in intent scheme so the action, component and extras
            // encoded in them come back; other URIs are parsed with no flags.
            if (this.request.uri.startsWith("intent:")) {
                intent = Intent.parseUri(this.request.uri, Intent.URI_INTENT_SCHEME);
                if (intent == null) {
                   return Boolean.valueOf(false);
                }
            } else {
                intent = Intent.parseUri(this.request.uri, 0);
                if (intent == null) {
                    return Boolean.valueOf(false);
                }
            }
            // Whatever the uri encoded, the shortcut can then only resolve through normal matching
            // with the browsable category, never to a named component or selector, and it carries
            // no URI permission grants.
            restrictToBrowsable(intent);
            if ((this.request.context != null) && (!TextUtils.isEmpty(this.request.label)) && (intent != null) && (scaledBitmap != null)) {
                intent.putExtra("shortcut_extra", this.request.label);
                return ShortcutCreator.create(this.request.context, this.request.label, intent, scaledBitmap);
            }
            return Boolean.valueOf(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.valueOf(false);
    }

    private static void restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        // setSelector exists only from API 15, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        // Only the four grant flags are masked out; every other flag the parsed uri set is kept.
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }
}
