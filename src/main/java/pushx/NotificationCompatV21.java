package pushx;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

@RequiresApi(21)
public final class NotificationCompatV21 {
    public static final class BuilderImpl implements NotificationBuilderProvider, NotificationFactory {
        private Notification.Builder builder;
        private Bundle extras;
        private RemoteViews contentView;
        private RemoteViews bigContentView;
        private RemoteViews headsUpView;
        private int groupAlertBehavior;

        public BuilderImpl(Context context, Notification notification, CharSequence contentTitle, CharSequence contentText, CharSequence contentInfo, RemoteViews tickerView, int number, PendingIntent contentIntent, PendingIntent fullScreenIntent, Bitmap largeIcon, int progressMax, int progress, boolean progressIndeterminate, boolean showWhen, boolean usesChronometer, int priority, CharSequence subText, boolean localOnly, String category, ArrayList<String> people, Bundle foregroundExtras, int color, int visibility, Notification publicVersion, String groupKey, boolean groupSummary, String sortKey, RemoteViews contentView, RemoteViews bigContentView, RemoteViews headsUpView, int groupAlertBehavior) {
            this.builder = (new Notification.Builder(context)).setWhen(notification.when).setShowWhen(showWhen).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, tickerView).setSound(notification.sound, notification.audioStreamType).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS).setOngoing((notification.flags & 2) != 0).setOnlyAlertOnce((notification.flags & 8) != 0).setAutoCancel((notification.flags & 16) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(contentText).setSubText(subText).setContentInfo(contentInfo).setContentIntent(contentIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(fullScreenIntent, (notification.flags & 128) != 0).setLargeIcon(largeIcon).setNumber(number).setUsesChronometer(usesChronometer).setPriority(priority).setProgress(progressMax, progress, progressIndeterminate).setLocalOnly(localOnly).setGroup(groupKey).setGroupSummary(groupSummary).setSortKey(sortKey).setCategory(category).setColor(color).setVisibility(visibility).setPublicVersion(publicVersion);
            this.extras = new Bundle();
            if(foregroundExtras != null) {
                this.extras.putAll(foregroundExtras);
            }

            Iterator peopleIterator = people.iterator();

            while(peopleIterator.hasNext()) {
                String person = (String)peopleIterator.next();
                this.builder.addPerson(person);
            }

            this.contentView = contentView;
            this.bigContentView = bigContentView;
            this.headsUpView = headsUpView;
            this.groupAlertBehavior = groupAlertBehavior;
        }

        @Override
        public final void addAction(NotificationOptions.NotificationAction notificationAction) {
            NotificationCompatApi24.addAction(this.builder, notificationAction);
        }

        @Override
        public final Notification.Builder getBuilder() {
            return this.builder;
        }

        @Override
        public final Notification build() {
            this.builder.setExtras(this.extras);
            Notification result = this.builder.build();
            if(this.contentView != null) {
                result.contentView = this.contentView;
            }

            if(this.bigContentView != null) {
                result.bigContentView = this.bigContentView;
            }

            if(this.headsUpView != null) {
                result.headsUpContentView = this.headsUpView;
            }

            if(this.groupAlertBehavior != 0) {
                if(result.getGroup() != null && (result.flags & 512) != 0 && this.groupAlertBehavior == 2) {
                    removeSoundAndVibration(result);
                }

                if(result.getGroup() != null && (result.flags & 512) == 0 && this.groupAlertBehavior == 1) {
                    removeSoundAndVibration(result);
                }
            }

            return result;
        }

        private static void removeSoundAndVibration(Notification notification) {
            notification.sound = null;
            notification.vibrate = null;
            notification.defaults &= ~1;
            notification.defaults &= ~2;
        }
    }
}
