/*
 * Collects the fields of a big-picture expanded view and turns them into a platform
 * Notification.BigPictureStyle when Builder.setStyle calls build.
 */
package compat;

import android.app.Notification;
import android.graphics.Bitmap;

/**
 * Expanded big-picture view of a push notification. The summary line shows only when it was set.
 */
public class BigPictureStyle {
    public Bitmap bigPicture;
    public Bitmap largeIcon;
    public boolean summaryTextVisible;
    private CharSequence title;
    private CharSequence summaryText;

    public BigPictureStyle setBigContentTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public BigPictureStyle setSummaryText(CharSequence text) {
        this.summaryText = text;
        // Calling this at all, even with null, is what makes build pass the summary on. An unset
        // summary leaves setSummaryText uncalled.
        this.summaryTextVisible = true;
        return this;
    }

    Notification.Style build() {
        Notification.BigPictureStyle style = new Notification.BigPictureStyle().setBigContentTitle(title).bigPicture(bigPicture);
        if (largeIcon != null) {
            style.bigLargeIcon(largeIcon);
        }
        if (summaryTextVisible) {
            style.setSummaryText(summaryText);
        }
        return style;
    }
}
