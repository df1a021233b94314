package pushx;

import android.app.Notification;

/**
 * A version-specific notification builder: takes actions and hands out the platform builder.
 */
public interface NotificationBuilderProvider {
    void addAction(NotificationOptions.NotificationAction action);

    Notification.Builder getBuilder();
}
