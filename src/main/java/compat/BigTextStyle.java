/*
 * Holds a title and long text, and turns them into a platform Notification.BigTextStyle when
 * Builder.setStyle calls build. Nulls pass straight through.
 */
package compat;

import android.app.Notification;

/**
 * Expanded long-text view of a push notification.
 */
public class BigTextStyle {
    private CharSequence title;
    private CharSequence text;

    public BigTextStyle setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public BigTextStyle setText(CharSequence text) {
        this.text = text;
        return this;
    }

    Notification.Style build() {
        return new Notification.BigTextStyle().setBigContentTitle(title).bigText(text);
    }
}
