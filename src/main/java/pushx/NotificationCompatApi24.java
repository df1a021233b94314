/*
 * Builds platform notifications on API 24 and later. NotificationBuilderImpl's constructor fills a
 * Notification.Builder from a template Notification plus many separate values. addAction may then
 * be called any number of times before build, which applies the group alert behavior by muting
 * sound and vibration itself. The static addAction turns a NotificationAction into a platform
 * action for the builder.
 */
package pushx;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.widget.RemoteViews;

import java.util.ArrayList;

@RequiresApi(VERSION_CODES.N)
public final class NotificationCompatApi24 {

    public static final class NotificationBuilderImpl implements NotificationBuilderProvider, NotificationFactory {
        private Notification.Builder builder;
        /**
         * Held here and applied by hand in build, not passed to the builder.
         */
        private int groupAlertBehavior;

        public NotificationBuilderImpl(Context context, Notification n,
                                       CharSequence contentTitle, CharSequence contentText, CharSequence contentInfo,
                                       RemoteViews tickerView, int number, PendingIntent contentIntent,
                                       PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax,
                                       int progress, boolean progressIndeterminate, boolean showWhen, boolean useChronometer, int priority,
                                       CharSequence subText, boolean localOnly, String category, ArrayList<String> people,
                                       Bundle extras, int color, int visibility, Notification publicVersion,
                                       String groupKey, boolean groupSummary, String sortKey,
                                       CharSequence[] remoteInputHistory, RemoteViews contentView,
                                       RemoteViews bigContentView, RemoteViews headsUpContentView, int groupAlertBehavior) {
            // From n come when, icon, content view, ticker text, sound, vibration, lights,
            // defaults and delete intent. Ongoing, only-alert-once and auto-cancel each come from
            // one bit of n.flags. The FLAG_HIGH_PRIORITY bit becomes setFullScreenIntent's
            // high-priority argument.
            builder = new Notification.Builder(context)
                .setWhen(n.when)
                .setShowWhen(showWhen)
                .setSmallIcon(n.icon, n.iconLevel)
                .setContent(n.contentView)
                .setTicker(n.tickerText, tickerView)
                .setSound(n.sound, n.audioStreamType)
                .setVibrate(n.vibrate)
                .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
                .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(n.defaults)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSubText(subText)
                .setContentInfo(contentInfo)
                .setContentIntent(contentIntent)
                .setDeleteIntent(n.deleteIntent)
                .setFullScreenIntent(fullScreenIntent, (n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon(largeIcon)
                .setNumber(number)
                .setUsesChronometer(useChronometer)
                .setPriority(priority)
                .setProgress(progressMax, progress, progressIndeterminate)
                .setLocalOnly(localOnly)
                .setExtras(extras)
                .setGroup(groupKey)
                .setGroupSummary(groupSummary)
                .setSortKey(sortKey)
                .setCategory(category)
                .setColor(color)
                .setVisibility(visibility)
                .setPublicVersion(publicVersion)
                .setRemoteInputHistory(remoteInputHistory);
            // A non-null contentView replaces the view set from n.contentView above, and null
            // keeps that one.
            if (contentView != null) {
                builder.setCustomContentView(contentView);
            }
            if (bigContentView != null) {
                builder.setCustomBigContentView(bigContentView);
            }
            if (headsUpContentView != null) {
                builder.setCustomHeadsUpContentView(headsUpContentView);
            }
            // people must be non-null, since a null list throws NullPointerException. An empty
            // list adds no one.
            for (String person : people) {
                builder.addPerson(person);
            }
            this.groupAlertBehavior = groupAlertBehavior;
        }

        @Override
        public final void addAction(NotificationOptions.NotificationAction action) {
            // Uses the shared static conversion, so both paths build actions the same way.
            NotificationCompatApi24.addAction(builder, action);
        }

        @Override
        public final Notification.Builder getBuilder() {
            // Returns the live builder, so changes made through it show up in the next build.
            return builder;
        }

        @Override
        public final Notification build() {
            Notification notification = builder.build();
            // Example: in group "g" with GROUP_ALERT_CHILDREN, a summary is muted so that only its
            // children alert. With GROUP_ALERT_SUMMARY, a child is muted instead. A notification
            // without a group is never changed.
            if (groupAlertBehavior != Notification.GROUP_ALERT_ALL) {
                if (notification.getGroup() != null
                    && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0
                    && groupAlertBehavior == Notification.GROUP_ALERT_CHILDREN) {
                    clearAlertSettings(notification);
                }
                if (notification.getGroup() != null
                    && (notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0
                    && groupAlertBehavior == Notification.GROUP_ALERT_SUMMARY) {
                    clearAlertSettings(notification);
                }
            }
            return notification;
        }

        /**
         * Both the explicit values and the DEFAULT_SOUND and DEFAULT_VIBRATE bits are cleared,
         * because those defaults would otherwise bring sound and vibration back. Lights are left
         * as set.
         */
        private static void clearAlertSettings(Notification notification) {
            // Mute sound and vibration for a notification whose group alerts elsewhere.
            notification.sound = null;
            notification.vibrate = null;
            notification.defaults &= ~Notification.DEFAULT_SOUND;
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        }
    }

    public static void addAction(Notification.Builder b, NotificationOptions.NotificationAction action) {
        Notification.Action.Builder actionBuilder = new Notification.Action.Builder(action.getIcon(), action.getTitle(), action.getIntent());
        // A null remote-input list means the action takes no remote input.
        if (action.getRemoteInputs() != null) {
            for (RemoteInput remoteInput : RemoteInputs.toRemoteInputs(action.getRemoteInputs())) {
                actionBuilder.addRemoteInput(remoteInput);
            }
        }
        // A new Bundle is filled so the putBoolean below does not write into the action's own
        // extras.
        Bundle extras = action.getExtras() != null ? new Bundle(action.getExtras()) : new Bundle();
        // The generated-replies flag is set both as an extra under the support library key and
        // through setAllowGeneratedReplies, so readers of either see the same value.
        extras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
        actionBuilder.setAllowGeneratedReplies(action.getAllowGeneratedReplies());
        actionBuilder.addExtras(extras);
        b.addAction(actionBuilder.build());

    }
}
