/*
 * Builds Notifications on API 21 and later. It copies fields from a template Notification and from
 * explicit arguments into a platform Notification.Builder. The caller constructs BuilderImpl, may
 * add actions or adjust getBuilder(), and then calls build. build applies the extras, builds the
 * notification, then puts the custom views and the group alert choice onto the result. Group alert
 * behavior works by removing sound and vibration from the notifications that should stay silent.
 */
package pushx;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

@RequiresApi(VERSION_CODES.LOLLIPOP)
public final class NotificationCompatV21 {
    public static final class BuilderImpl implements NotificationBuilderProvider, NotificationFactory {
        private Notification.Builder builder;
        /**
         * A private copy of the caller's extras, applied to the builder only inside build.
         */
        private Bundle extras;
        private RemoteViews contentView;
        private RemoteViews bigContentView;
        private RemoteViews headsUpView;
        /**
         * One of the Notification.GROUP_ALERT_* values; GROUP_ALERT_ALL leaves every alert as
         * built.
         */
        private int groupAlertBehavior;

        public BuilderImpl(Context context, Notification notification, CharSequence contentTitle, CharSequence contentText, CharSequence contentInfo, RemoteViews tickerView, int number, PendingIntent contentIntent, PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax, int progress, boolean progressIndeterminate, boolean showWhen, boolean usesChronometer, int priority, CharSequence subText, boolean localOnly, String category, ArrayList<String> people, Bundle extras, int color, int visibility, Notification publicVersion, String groupKey, boolean groupSummary, String sortKey, RemoteViews contentView, RemoteViews bigContentView, RemoteViews headsUpView, int groupAlertBehavior) {
            // Ongoing, only-alert-once, auto-cancel and the full-screen high-priority flag are
            // read from the template's flags bitmask. For example, flags containing
            // FLAG_AUTO_CANCEL give setAutoCancel(true). Other settings such as sound, lights and
            // the delete intent also come from the template.
            this.builder = new Notification.Builder(context).setWhen(notification.when).setShowWhen(showWhen).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, tickerView).setSound(notification.sound, notification.audioStreamType).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setSubText(subText).setContentInfo(contentInfo).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setLargeIcon(largeIcon).setNumber(number).setUsesChronometer(usesChronometer).setPriority(priority).setProgress(progressMax, progress, progressIndeterminate).setLocalOnly(localOnly).setGroup(groupKey).setGroupSummary(groupSummary).setSortKey(sortKey).setCategory(category).setColor(color).setVisibility(visibility).setPublicVersion(publicVersion);
            this.extras = new Bundle();
            if(extras != null) {
                // Entries are copied into a new Bundle, so later changes to the caller's Bundle
                // are not seen; null extras give an empty Bundle.
                this.extras.putAll(extras);
            }

            // people must be non-null; an empty list adds nobody.
            Iterator<String> peopleIterator = people.iterator();

            while(peopleIterator.hasNext()) {
                String person = peopleIterator.next();
                this.builder.addPerson(person);
            }

            this.contentView = contentView;
            this.bigContentView = bigContentView;
            this.headsUpView = headsUpView;
            this.groupAlertBehavior = groupAlertBehavior;
        }

        @Override
        public final void addAction(NotificationOptions.NotificationAction notificationAction) {
            // Actions are added through the API 24 helper, which works directly on this builder.
            NotificationCompatApi24.addAction(this.builder, notificationAction);
        }

        @Override
        public final Notification.Builder getBuilder() {
            return this.builder;
        }

        @Override
        public final Notification build() {
            // The extras go onto the builder just before build, so the built notification carries
            // them.
            this.builder.setExtras(this.extras);
            Notification result = this.builder.build();
            // A custom view given to the constructor overrides the one on the built result; a null
            // view keeps what the builder produced.
            if(this.contentView != null) {
                result.contentView = this.contentView;
            }

            if(this.bigContentView != null) {
                result.bigContentView = this.bigContentView;
            }

            if(this.headsUpView != null) {
                result.headsUpContentView = this.headsUpView;
            }

            // GROUP_ALERT_CHILDREN silences a group summary, and GROUP_ALERT_SUMMARY silences each
            // grouped child. A notification with no group keeps its alerts either way.
            if(this.groupAlertBehavior != Notification.GROUP_ALERT_ALL) {
                if(result.getGroup() != null && (result.flags & Notification.FLAG_GROUP_SUMMARY) != 0 && this.groupAlertBehavior == Notification.GROUP_ALERT_CHILDREN) {
                    removeSoundAndVibration(result);
                }

                if(result.getGroup() != null && (result.flags & Notification.FLAG_GROUP_SUMMARY) == 0 && this.groupAlertBehavior == Notification.GROUP_ALERT_SUMMARY) {
                    removeSoundAndVibration(result);
                }
            }

            return result;
        }

        private static void removeSoundAndVibration(Notification notification) {
            notification.sound = null;
            notification.vibrate = null;
            // The default bits are cleared too; otherwise DEFAULT_SOUND or DEFAULT_VIBRATE would
            // bring back the alert that the null fields removed.
            notification.defaults &= ~Notification.DEFAULT_SOUND;
            notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        }
    }
}
