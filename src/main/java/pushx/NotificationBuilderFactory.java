package pushx;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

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
     * importance channel. The _NO_SOUNDS channel is silent; the other keeps the default sound, or
     * the notification's own sound file when one was found. Android keeps a channel's sound as
     * first created, so a notification posted without a sound must not silence it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String name, Notification notification) {
        NotificationChannel channel = new NotificationChannel(notification.getChannelId(), name,
                notification.priority > Notification.PRIORITY_DEFAULT ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        if (notification.getChannelId().endsWith("_NO_SOUNDS")) {
            channel.setSound(null, null);
        } else if (notification.sound != null) {
            channel.setSound(notification.sound, notification.audioAttributes);
        }
        return channel;
    }
}
