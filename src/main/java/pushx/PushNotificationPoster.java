/*
 * Builds and posts system notifications for push messages. Both show methods create a Builder on
 * one of two channel ids chosen by the sound setting. They set the title, text, high priority, the
 * push group and a broadcast content intent, push the timestamp ahead, and hand the built
 * Notification to showNotification. showNotification passes the sound flag to postNotification,
 * which creates a channel before notify on Android O and later. Any Error or Exception is caught
 * and only logged. The NotificationManager is fetched once in the constructor, and without a
 * context, posting and cancelling do nothing.
 */
package pushx;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import compat.BigPictureStyle;
import compat.BigTextStyle;
import compat.Builder;
import com.qihoo.browser.push.PushServiceImpl;
import com.qihoo.browser.push.R;

public final class PushNotificationPoster {
    private final String TAG = "Push";
    /**
     * Looked up once in the constructor; it stays null when the service has no context, and then
     * postNotification and cancelNotification do nothing.
     */
    private NotificationManager notificationManager = null;
    Context context = null;
    private final PushServiceImpl pushService;
    
    public PushNotificationPoster(PushServiceImpl pushService) {
        this.context = pushService.getContext();
        this.pushService = pushService;
        if (this.notificationManager == null && this.context != null) {
            this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void showBasicStyleNotification(int smallIconRes, Intent intent, PushMessage pushMessage, Bitmap iconBitmap) {
        PushLog.info(this.TAG, "showBasicStyleNotification");
        try {
            // The sound setting picks the channel id here; showNotification reads the same setting
            // again to name the channel it creates, so the two reads together decide one channel.
            Builder builder = NotificationBuilderFactory.create(this.context, isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID")
                    .setContentTitle(pushMessage.title).setContentText(pushMessage.content);
            // High priority is only a starting value: the heads-up check near the end may lower it
            // to default.
            builder.priority = Notification.PRIORITY_HIGH;
            builder = builder.applyDefaults();
            builder.group = "PUSH_GROUP";
            // The millisecond clock, truncated to int, is the request code, so each push gets its
            // own PendingIntent instead of overwriting the extras of an earlier one.
            builder.contentIntent = PendingIntent.getBroadcast(this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            PushNotificationPoster.setNotificationWhen(builder);
            if (smallIconRes > 0) {
                builder.setSmallIcon(smallIconRes);
            }
            PushHelper.getSoundName(builder);
            // Large icons are set only on Jelly Bean and later. On those systems an
            // app_icon_5_0_push drawable with a positive id replaces the small icon taken from
            // smallIconRes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bitmap largeIcon;
                if (iconBitmap != null) {
                    largeIcon = iconBitmap;
                } else if (smallIconRes > 0) {
                    largeIcon = BitmapFactory.decodeResource(this.context.getApplicationContext().getResources(), smallIconRes);
                } else {
                    largeIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.app_icon);
                }
                builder.largeIcon = largeIcon;
                int notificationIconId = ResourceUtil.getResId("drawable", "app_icon_5_0_push");
                if (notificationIconId > 0) {
                    builder.setSmallIcon(notificationIconId);
                }
            }
            PushMessageManager.getInstance();
            // With heads-up enabled, systems above Marshmallow get default priority. Marshmallow
            // and older keep high priority and get a headsup extra of 0 instead.
            if (PushMessageManager.isHeadsUpEnabled(this.context)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    builder.priority = Notification.PRIORITY_DEFAULT;
                } else {
                    builder.getExtras().putInt("headsup", 0);
                }
            }
            // The message's notificationId is the system id, so a later push with the same id
            // replaces this one. The show event is reported only after notify returns without
            // throwing.
            showNotification(pushMessage.notificationId, builder.build());
            DottingBridge.reportPushEventWithParams("Push_show_Browser_new", pushMessage.id, pushMessage.fromNewsSdk, "notification", pushMessage.launchParam, pushMessage.channel);
        } catch (Error | Exception e) {
            PushLog.error(this.TAG, "showBasicStyleNotification have error " + e.getMessage());
        }
    }
    
    /**
     * Posts an expanded news notification. Unlike the basic form, it takes no small icon parameter
     * and sets a delete intent. It uses big-picture style when bigPicture is non-null and big-text
     * style otherwise.
     */
    public final void showNewsStyleNotification(Intent intent, PushMessage pushMessage, Bitmap largeIcon, Bitmap bigPicture) {
        try {
            String title = pushMessage.title;
            String text = pushMessage.content;
            // The id must be in the intent before it is wrapped below, so the receiver can tell
            // which notification was tapped.
            intent.putExtra("notification_id", pushMessage.notificationId);
            PushLog.info(this.TAG, "showNewsStyleNotification");
            Builder builder = NotificationBuilderFactory.create(this.context, isSoundClosed() ? "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID_NO_SOUNDS" : "com.qihoo.browser.PUSH_NOTIFICATION_CHANNEL_ID");
            builder.largeIcon = largeIcon;
            builder = builder.setContentTitle(title).setContentText(text);
            builder.priority = Notification.PRIORITY_HIGH;
            builder = builder.applyDefaults();
            builder.group = "PUSH_GROUP";
            builder.contentIntent = PendingIntent.getBroadcast(this.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Adding 1 keeps this request code apart from the content intent's even when both
            // clock reads fall in the same millisecond.
            builder.notification.deleteIntent = PendingIntent.getBroadcast(this.context, (int) System.currentTimeMillis() + 1, PushHelper.createPushDeleteIntent(pushMessage.notificationId), PendingIntent.FLAG_UPDATE_CURRENT);
            PushNotificationPoster.setNotificationWhen(builder);
            // Big-text style repeats the title and text. Big-picture style uses the title as its
            // expanded title, the text as a visible summary, and the same largeIcon.
            if (bigPicture == null) {
                BigTextStyle bigTextStyle = new BigTextStyle();
                bigTextStyle.setText(text);
                bigTextStyle.setTitle(title);
                builder.setStyle(bigTextStyle);
            } else {
                BigPictureStyle bigPictureStyle = new BigPictureStyle();
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(text);
                bigPictureStyle.bigPicture = bigPicture;
                bigPictureStyle.largeIcon = largeIcon;
                bigPictureStyle.summaryTextVisible = true;
                builder.setStyle(bigPictureStyle);
            }
            int notificationIconId = ResourceUtil.getResId("drawable", "app_icon_5_0_push");
            if (notificationIconId > 0) {
                builder.setSmallIcon(notificationIconId);
            }
            PushHelper.getSoundNameWithCallback(builder, pushMessage.fromNewsSdk);
            PushMessageManager.getInstance();
            if (PushMessageManager.isHeadsUpEnabled(this.context)) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    builder.priority = Notification.PRIORITY_DEFAULT;
                } else {
                    builder.getExtras().putInt("headsup", 0);
                }
            }
            showNotification(pushMessage.notificationId, builder.build());
            DottingBridge.reportPushEventWithParams("Push_show_Browser_new", pushMessage.id, pushMessage.fromNewsSdk, "notification", pushMessage.launchParam, pushMessage.channel);
        } catch (Error | Exception e) {
            PushLog.error(this.TAG, "showNewsStyleNotification have error " + e.getMessage());
        }
    }
    
    /**
     * Derives the sound flag from the stored setting, so the channel named in postNotification
     * matches the channel id the show methods built for.
     */
    public final void showNotification(int id, Notification notification) {
        this.postNotification(id, notification, ! isSoundClosed());
    }
    
    /**
     * On Android O and later, and only when the app also targets O or later, a channel named from
     * notifSound is created before notify, because such notifications need a channel. The pn1 to
     * pn4 marks show how far posting got.
     */
    public final void postNotification(int id, Notification notification, boolean notifSound) {
        if (this.notificationManager != null) {
            DottingBridge.traceLog("pn1");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                NotificationChannel pushChannel = NotificationBuilderFactory.createChannel(this.context.getString(notifSound? R.string.push_notification_channel: R.string.push_notification_channel_no_sounds), notification);
                DottingBridge.traceLog("pn2");
                this.notificationManager.createNotificationChannel(pushChannel);
                DottingBridge.traceLog("pn3");
            }
            this.notificationManager.notify(id, notification);
            DottingBridge.traceLog("pn4");
        }
    }

    final void cancelNotification(int id) {
        if (this.notificationManager != null) {
            this.notificationManager.cancel(id);
        }
    }

    /**
     * Reads PUSH_MSG_CLOSE_SOUND with a default of false, so sound stays on until that setting is
     * stored as true.
     */
    static boolean isSoundClosed() {
        return PushSettingManager.getOrCreateInstance().getSettingBoolean("PUSH_MSG_CLOSE_SOUND", false);
    }
    
    /**
     * Unless RomUtils.isRom matches the name checked here, the time is moved 2592000000 ms (30 ×
     * 86400000) ahead and hidden with showWhen false. On a matching ROM the builder's time is left
     * as it was.
     */
    static void setNotificationWhen(Builder builder) {
        Log.i("romUtils", RomUtils.getRomName());
        if (! RomUtils.isRom("VIVO")) {
            Log.i("Push", "set when and not show when");
            // 30 days ahead
            builder.setWhen(System.currentTimeMillis() + 2592000000L);
            builder.showWhen = false;
        } else {
            Log.i("Push", "This is a Vivo,not set when");
        }
    }
}
