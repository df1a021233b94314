package pushx;

import android.graphics.Bitmap;

import com.qihoo.browser.push.PushServiceImpl;

/**
 * Callback for image download 0, paired with download 1. The two share the bitmaps and loaded
 * arrays.
 */
final class PushNotifier$2 implements DownloadCallback {
    final PushNotifier this$0;
    // 直接保存外部引用
    
    final Bitmap[] bitmaps;
    final boolean[] loaded;

    final PushMessage val$message;

    final PushServiceImpl val$service;

    PushNotifier$2(PushNotifier notifier, Bitmap[] bitmaps, boolean[] loaded, PushMessage msg, PushServiceImpl service) {
        this.this$0 = notifier;
        this.bitmaps = bitmaps;
        this.loaded = loaded;
        this.val$message = msg;
        this.val$service = service;
    }

    @Override
    public final void onSuccess(Object result) {
        byte[] data = (byte[]) result;
        this.bitmaps[0] = BitmapDecoder.decode(data);
        // Cleared on success and on failure alike, so a failed image never blocks the
        // notification.
        this.loaded[0] = false;
        // Shows only if download 1 has finished. Its callback makes the mirror check, so the last
        // one to finish shows.
        if (!this.loaded[1]) {
            PushNotifier.showNotification(this.val$message, this.val$service, this.bitmaps[0], this.bitmaps[1]);
        }
    }

    @Override
    public final void onFailure(int code, String message) {
        this.loaded[0] = false;
        if (!this.loaded[1]) {
            PushNotifier.showNotification(this.val$message, this.val$service, this.bitmaps[0], this.bitmaps[1]);
        }
    }

}
