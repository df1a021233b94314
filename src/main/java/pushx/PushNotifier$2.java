/*
 * Download callback for the first of two notification images. It shares the bitmaps and loaded
 * arrays with PushNotifier$3, which handles slot 1; true in loaded means that slot is still
 * pending. Each outcome clears its own flag and shows the notification only if the other slot is
 * no longer pending.
 */
package pushx;

import android.graphics.Bitmap;

import com.qihoo.browser.push.PushServiceImpl;

final class PushNotifier$2 implements DownloadCallback {
    final PushNotifier notifier;
    // 直接保存外部引用
    
    final Bitmap[] bitmaps;
    final boolean[] loaded;

    final PushMessage pushMessage;

    final PushServiceImpl service;

    PushNotifier$2(PushNotifier notifier, Bitmap[] bitmaps, boolean[] loaded, PushMessage msg, PushServiceImpl service) {
        this.notifier = notifier;
        this.bitmaps = bitmaps;
        this.loaded = loaded;
        this.pushMessage = msg;
        this.service = service;
    }

    @Override
    public final void onSuccess(Object result) {
        byte[] data = (byte[]) result;
        this.bitmaps[0] = BitmapDecoder.decode(data);
        // The own flag is cleared before the other one is checked, so whichever callback finishes
        // second sees both cleared and shows the notification.
        this.loaded[0] = false;
        if (!this.loaded[1]) {
            PushNotifier.showNotification(this.pushMessage, this.service, this.bitmaps[0], this.bitmaps[1]);
        }
    }

    @Override
    public final void onFailure(int code, String message) {
        // On failure bitmaps[0] is left as it was, so the notification goes out without this
        // image.
        this.loaded[0] = false;
        if (!this.loaded[1]) {
            PushNotifier.showNotification(this.pushMessage, this.service, this.bitmaps[0], this.bitmaps[1]);
        }
    }

}
