package pushx;

import android.app.Notification;

/**
 * Makes the final notification.
 */
public interface NotificationFactory {
    Notification build();
}
