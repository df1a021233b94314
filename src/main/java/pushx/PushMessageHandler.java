/*
 * Validates a push message in JSON form, turns its "notification" object into a system
 * notification that opens the browser launcher, and reports arrival and display stats. handlePush
 * is the entry point: it rejects text that fails isValidPush and parses the fields into a
 * PushPayload. It then builds the tap intent and notification, optionally adds a large icon
 * fetched from the first notify_image in jump_data, and hands the result to PushNotifier.
 */
package pushx;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.browser.push.PushServiceImpl;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessageHandler {

    /**
     * Only the presence of keys is checked, not their types or values: the root needs msgtype, qs
     * and an object named notification with content, title, jump_to, is_ring and is_vibrate. Empty
     * or malformed text gives false.
     */
    public static boolean isValidPush(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(text);
            JSONObject notification = root.optJSONObject("notification");
            if (notification != null
                    && root.has("msgtype")
                    && root.has("qs")
                    && notification.has("content")
                    && notification.has("title")
                    && notification.has("jump_to")
                    && notification.has("is_ring")
                    && notification.has("is_vibrate")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean handlePush(PushServiceImpl service, String text, String channel) {
        if (!isValidPush(text)) {
            return false;
        }
        try {
            // The arrival stat is sent before the fields are read, so it counts every valid push
            // even if building the notification later fails.
            StatsReporter.report("Push_Arrive_Browser_new", "", false, "notification", "default", channel);
            JSONObject root = new JSONObject(text);
            JSONObject json = root.getJSONObject("notification");
            String notifyImage = getNotifyImage(json);
            PushPayload payload = new PushPayload(
                    json.optString("title"),
                    json.optString("content"),
                    json.optString("jump_to"),
                    json.optInt("is_ring", 0) == 1,
                    json.optString("icon"),
                    notifyImage);
            Context context = service.getContext();
            String url = payload.jumpTo;
            Intent intent = new Intent();
            boolean hasUrl = url != null && url.length() != 0
                    && (url != null && url.startsWith("about:")
                    || url != null && url.length() >= "http://".length() && url.substring(0, "http://".length()).equalsIgnoreCase("http://")
                    || url != null && url.length() >= "https://".length() && url.substring(0, "https://".length()).equalsIgnoreCase("https://")
                    || url != null && url.startsWith("javascript:")
                    || url != null && url.startsWith("content:")
                    || url != null && url.startsWith("file:"));
            if (hasUrl) {
                intent.setAction("com.qihoo.browser.action.SHORTCUT2");
                intent.setData((Uri.parse(url)));
                intent.putExtra("flag_push_url", url);
            }
            intent.setClassName(context, "com.qihoo.browser.launcher.LauncherActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String channelId = payload.sound ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID"
                    : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS";
            // The channel choice follows is_ring, keeping sounding and silent pushes on separate
            // channels.
            Notifications.Builder builder = NotificationBuilders.create(service.getContext(), channelId)
                    .setContentTitle(payload.title).setContentText(payload.content);
            builder.priority = Notification.PRIORITY_DEFAULT;
            builder = builder.autoCancel();
            builder.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder = builder.setWhen(System.currentTimeMillis());
            IntentBuilder.applySound(builder, !payload.sound);
            int id = PushManager.getNotifyIcon(0);
            if (id > 0){
                builder.setSmallIcon(id);
            }
            // On Jelly Bean and later, the drawable app_icon_5_0_push, when found, replaces the
            // small icon set above. The large icon stays null unless a notify image was given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bitmap largeIcon = null;
                if (!TextUtils.isEmpty(payload.notifyImage)) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    ImageLoader.ImageCallback<byte[]> callback = new ImageLoader.ImageCallback<>();
                    ImageRequest request = new ImageRequestImpl.Builder();
                    request.url = payload.notifyImage;
                    request.config = ImageConfig.DEFAULT;
                    request.callback = callback;
                    ImageLoadTask task = new ImageLoadTask(request);
                    task.execute(imageLoader.executor);
                    byte[] bytes = callback.getBytes();
                    largeIcon = BitmapDecoder.decode(bytes);
                }
                builder.largeIcon = largeIcon;
                int resId = DisplayUtils.getResourceId("drawable", "app_icon_5_0_push");
                if (resId > 0) {
                    builder.setSmallIcon(resId);
                }
            }
            PushNotifier pushNotifier = new PushNotifier(service);
            // The id is the payload hash, so two pushes with identical fields share one id.
            pushNotifier.notify(payload.hashCode(), builder.build(), payload.sound);
            StatsReporter.report("Push_show_Browser_new", "", false, "notification", "default", channel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception along the way, JSON errors included, ends here with false and no show
        // stat.
        return false;
    }

    /**
     * Scans jump_data in order and stops at the first element with a notify_image; for example,
     * [{}, {"notify_image":"a"}, {"notify_image":"b"}] gives "a". A missing array or key gives
     * null, and a non-object element throws.
     */
    private static String getNotifyImage(JSONObject json) throws JSONException {
        String notifyImage = null;
        JSONArray jsonArray = json.optJSONArray("jump_data");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length() && notifyImage == null; i++) {
                notifyImage = jsonArray.getJSONObject(i).optString("notify_image", null);
            }
        }
        return notifyImage;
    }

    public static final class PushPayload {

        final String title;
        final String content;
        final String jumpTo;
        final boolean sound;
        private final String icon;
        final String notifyImage;

        public PushPayload(String title, String content, String jumpTo, boolean sound, String icon, String notifyImage) {
            this.title = title;
            this.content = content;
            this.jumpTo = jumpTo;
            this.sound = sound;
            this.icon = icon;
            this.notifyImage = notifyImage;
        }

        @Override
        public final int hashCode() {
            // Covers all six fields, icon included and sound boxed, so equal field values always
            // give equal hashes.
            return Arrays.hashCode(new Object[]{title, content, jumpTo, sound, icon, notifyImage});
        }
    }
}
