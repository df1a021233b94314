/*
 * Turns a JSON push payload into a system notification. showNotification checks required keys with
 * isValidPushMessage, reports arrival, and builds a PushMessage. It then creates an intent for the
 * launcher activity that carries the jump target only for recognised schemes. Next it fills a
 * builder with channel, sound, icons and an optional downloaded large image, posts it under an id
 * taken from the message hash, and reports the show event. Any exception after validation returns
 * false, after arrival may already have been reported.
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

import compat.Builder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushNotifier {

    /**
     * Requires top-level "msgtype" and "qs" plus a "notification" object with five keys. Only
     * presence is checked, not values. Empty or non-JSON input returns false.
     */
    public static boolean isValidPushMessage(String messageData) {
        if (TextUtils.isEmpty(messageData)) {
            return false;
        }
        try {
            JSONObject message = new JSONObject(messageData);
            JSONObject rawNotification = message.optJSONObject("notification");
            return rawNotification != null && message.has("msgtype") && message.has("qs")
                    && rawNotification.has("content")
                    && rawNotification.has("title")
                    && rawNotification.has("jump_to")
                    && rawNotification.has("is_ring")
                    && rawNotification.has("is_vibrate");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean showNotification(PushServiceImpl service, String messageData, String channel) {
        if (!isValidPushMessage(messageData)) {
            return false;
        }
        try {
            PushMessage notification;
            DottingBridge.reportPushEventWithParams("Push_Arrive_Browser_new", "", false, "notification", "default", channel);
            JSONObject notificationJson = new JSONObject(messageData).getJSONObject("notification");
            // A missing is_ring defaults to 0, so the message is silent unless is_ring equals 1.
            // is_vibrate is required by validation but not read here.
            notification = new PushMessage(
                    notificationJson.optString("title"),
                    notificationJson.optString("content"),
                    notificationJson.optString("jump_to"),
                    notificationJson.optInt("is_ring", 0) != 1,
                    notificationJson.optString("icon"),
                    getNotifyImage(notificationJson));
            Context context = service.getContext();
            String jumpTo = notification.jumpTo;
            Intent intent = new Intent();
            if (jumpTo != null
                    && jumpTo.length() != 0
                    && ((jumpTo != null && jumpTo.startsWith("about:"))
                    || (jumpTo != null && jumpTo.length() > 6 && jumpTo.substring(0, 7).equalsIgnoreCase("http://"))
                    || (jumpTo != null && jumpTo.length() > 7 && jumpTo.substring(0, 8).equalsIgnoreCase("https://"))
                    || (jumpTo != null && jumpTo.startsWith("javascript:"))
                    || (jumpTo != null && jumpTo.startsWith("content:"))
                    || (jumpTo != null && jumpTo.startsWith("file:")))) {
                intent.setAction("com.qihoo.browser.action.SHORTCUT2");
                intent.setData(Uri.parse(jumpTo));
                intent.putExtra("flag_push_url", jumpTo);
            }
            intent.setClassName(context, "com.qihoo.browser.launcher.LauncherActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Silent messages are posted on the no-sound channel id; all others use the default
            // push channel.
            Builder builder = NotificationBuilderFactory.create(service.getContext(),
                            notification.silent ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS"
                                    : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID").setContentTitle(notification.title).setContentText(notification.content);
            builder.priority = Notification.PRIORITY_DEFAULT;
            builder = builder.applyDefaults();
            // Request code 0 with FLAG_UPDATE_CURRENT means a matching existing PendingIntent
            // keeps its identity and has its extras replaced.
            builder.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder = builder.setWhen(System.currentTimeMillis());
            PushHelper.getSoundNameWithCallback(builder, notification.silent);
            // The type-0 icon is set only when its resource id is positive. On Jelly Bean and
            // later, the drawable looked up below may replace it.
            int iconResId = PushMessageManager.getIconResForType(0);
            if (iconResId > 0) {
                builder.setSmallIcon(iconResId);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bitmap bitmap = null;
                // The image bytes are taken from the response holder right after execute returns
                // and then decoded. Without an image URL, the large icon is set to null.
                if (!TextUtils.isEmpty(notification.imageUrl)) {
                    HttpClientHolder httpClientHolder = HttpClientHolder.getInstance();
                    HttpClientHolder.ResponseHolder responseHolder = new HttpClientHolder.ResponseHolder<>((byte) 0);
                    ImageRequest request = new ImageRequests.ImageRequestImpl();
                    request.url = notification.imageUrl;
                    request.cachePolicy = DottingConfig.DEFAULT_POLICY;
                    request.callback = responseHolder;
                    new HttpExecutor(request).execute(httpClientHolder.client);
                    bitmap = BitmapUtil.decodeBytes((byte[]) responseHolder.getData());
                }
                builder.largeIcon = bitmap;
                int resid = ResourceUtil.getResId("drawable", "app_icon_5_0_push");
                if (resid > 0) {
                    builder.setSmallIcon(resid);
                }
            }
            // The id is PushMessage.hashCode, so a message with identical fields reuses the id and
            // replaces the earlier notification. The last argument is true for non-silent
            // messages.
            new PushNotificationPoster(service).postNotification(notification.hashCode(), builder.build(), !notification.silent);
            DottingBridge.reportPushEventWithParams("Push_show_Browser_new", "", false, "notification", "default", channel);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scans jump_data in order and returns the first item's "notify_image", or null. A non-object
     * item throws JSONException, which makes showNotification return false.
     */
    private static String getNotifyImage(JSONObject notification) throws JSONException {
        JSONArray jumpData = notification.optJSONArray("jump_data");
        String image = null;
        if (jumpData != null) {
            int i = 0;
            while (i < jumpData.length() && image == null) {
                image = jumpData.getJSONObject(i).optString("notify_image", null);
                i++;
            }
        }
        return image;
    }


    /**
     * Immutable holder whose hashCode covers all six fields, including icon, and serves as the
     * notification id.
     */
    public static final class PushMessage {
        final String title;
        final String content;
        final String jumpTo;
        final boolean silent;
        private final String icon;
        final String imageUrl;

        public PushMessage(String title, String content, String jumpTo, boolean silent, String icon, String imageUrl) {
            this.title = title;
            this.content = content;
            this.jumpTo = jumpTo;
            this.silent = silent;
            this.icon = icon;
            this.imageUrl = imageUrl;
        }

        @Override
        public final int hashCode() {
            return Arrays.hashCode(new Object[] {
                    this.title,
                    this.content,
                    this.jumpTo,
                    this.silent,
                    this.icon,
                    this.imageUrl
            });
        }
    }
}
