/*
 * Holds the NotificationAction value type, an immutable description of one notification button.
 */
package pushx;

import android.app.PendingIntent;
import android.os.Bundle;

/**
 * Options of a push notification.
 */
public final class NotificationOptions {

    /** A button of a notification. */
    public static final class NotificationAction {
        private final int icon;
        private final CharSequence title;
        private final PendingIntent intent;
        private final RemoteInputs[] remoteInputs;
        private final Bundle extras;
        private final boolean allowGeneratedReplies;

        /**
         * Stores each argument as given, with no null checks or copies, so a null title or intent
         * stays null.
         */
        public NotificationAction(int icon, CharSequence title, PendingIntent intent, RemoteInputs[] remoteInputs,
                                  Bundle extras, boolean allowGeneratedReplies) {
            this.icon = icon;
            this.title = title;
            this.intent = intent;
            this.remoteInputs = remoteInputs;
            this.extras = extras;
            this.allowGeneratedReplies = allowGeneratedReplies;
        }

        public int getIcon() {
            return icon;
        }

        public CharSequence getTitle() {
            return title;
        }

        public PendingIntent getIntent() {
            return intent;
        }

        /**
         * Returns the array itself, so a caller that changes its elements also changes this
         * action.
         */
        public RemoteInputs[] getRemoteInputs() {
            return remoteInputs;
        }

        /**
         * As with the array, the stored Bundle is handed out rather than a copy.
         */
        public Bundle getExtras() {
            return extras;
        }

        public boolean getAllowGeneratedReplies() {
            return allowGeneratedReplies;
        }
    }
}
