package pushx;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import compat.Builder;

/**
 * Makes the push notification builder and the channel a built notification is posted in.
 */
public final class NotificationBuilderFactory {

    public static Builder create(Context context, String channelId) {
        return new Builder(context, channelId);
    }

    /**
     * A channel with the notification's channel id. High priority notifications get a high
     * importance channel, and the channel takes the notification's own sound unless it uses the
     * default sound; no sound gives a silent channel.
     */
    @TargetApi(26)
    public static NotificationChannel createChannel(String name, Notification notification) {
        NotificationChannel channel = new NotificationChannel(notification.getChannelId(), name,
                notification.priority > 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        if ((notification.defaults & Notification.DEFAULT_SOUND) == 0) {
            channel.setSound(notification.sound, notification.audioAttributes);
        }
        return channel;
    }
}
