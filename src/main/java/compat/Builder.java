/*
 * Gathers a push notification's fields, partly straight into a Notification object and partly into
 * builder fields, then hands them to a factory chosen by API level. Sound and defaults arrive
 * through the SoundResultCallback methods and land on that same Notification, so they have to come
 * before build. Styles are turned into platform styles as soon as they are set, and the last one
 * set wins.
 */
package compat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import callback.SoundResultCallback;

import java.util.ArrayList;

import pushx.NotificationBuilderProvider;
import pushx.NotificationCompatApi24;
import pushx.NotificationCompatV21;
import pushx.NotificationFactory;

/**
 * The push notification builder (made by NotificationBuilderFactory). It also takes the sound
 * result of PushHelper.getSoundName. build goes through NotificationCompatApi24 from API 24 and
 * NotificationCompatV21 below it, and puts the notification into the builder's channel from API 26.
 */
public class Builder implements SoundResultCallback {
    /**
     * The setters write here directly, and build hands this object to the factory as its base.
     */
    public final Notification notification = new Notification();
    public PendingIntent contentIntent;
    public Bitmap largeIcon;
    public int priority;
    public String group;
    /**
     * True by default, so the time shows unless a caller clears it.
     */
    public boolean showWhen = true;
    private final Context context;
    private final String channelId;
    private CharSequence contentTitle;
    private CharSequence contentText;
    private Notification.Style style;
    private Bundle extras;

    public Builder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public Builder setContentTitle(CharSequence title) {
        this.contentTitle = title;
        return this;
    }

    public Builder setContentText(CharSequence text) {
        this.contentText = text;
        return this;
    }

    public Builder setSmallIcon(int icon) {
        notification.icon = icon;
        return this;
    }

    public Builder setContent(RemoteViews views) {
        notification.contentView = views;
        return this;
    }

    public Builder setWhen(long when) {
        notification.when = when;
        return this;
    }

    /** A push notification goes away when it is tapped. */
    public Builder applyDefaults() {
        // The flag is ORed in, so flags set earlier, such as FLAG_SHOW_LIGHTS from onResult, stay.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return this;
    }

    public Builder setStyle(BigTextStyle style) {
        this.style = style.build();
        return this;
    }

    public Builder setStyle(BigPictureStyle style) {
        this.style = style.build();
        return this;
    }

    /**
     * Made lazily. Until getExtras is first called, build passes null extras to the factory.
     */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    @Override
    public void onSoundUri(Uri uri) {
        notification.sound = uri;
        // STREAM_DEFAULT lets the system pick the audio stream for the chosen sound.
        notification.audioStreamType = Notification.STREAM_DEFAULT;
    }

    @Override
    public void onResult(int defaults) {
        notification.defaults = defaults;
        // With -1 every bit is set, so lights are on. With -2 only the sound bit is cleared, so
        // DEFAULT_LIGHTS is still set and FLAG_SHOW_LIGHTS is added too.
        if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
    }

    public Notification build() {
        // API 24 and up take NotificationCompatApi24, lower levels NotificationCompatV21. Both get
        // the same title, text, content intent, large icon, showWhen, priority, extras, group and
        // custom content view, with the remaining arguments null, zero or false.
        NotificationFactory factory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? new NotificationCompatApi24.NotificationBuilderImpl(context, notification, contentTitle, contentText, null, null, 0,
                contentIntent, null, largeIcon, 0, 0, false, showWhen, false, priority, null, false, null, new ArrayList<String>(),
                extras, 0, 0, null, group, false, null, null, notification.contentView, null, null, 0)
                : new NotificationCompatV21.BuilderImpl(context, notification, contentTitle, contentText, null, null, 0,
                contentIntent, null, largeIcon, 0, 0, false, showWhen, false, priority, null, false, null, new ArrayList<String>(),
                extras, 0, 0, null, group, false, null, notification.contentView, null, null, 0);
        // The cast requires the factory to also implement NotificationBuilderProvider. It exposes
        // the platform Notification.Builder so style and channel can be added before
        // factory.build.
        Notification.Builder builder = ((NotificationBuilderProvider) factory).getBuilder();
        if (style != null) {
            builder.setStyle(style);
        }
        // Notification channels exist only from API 26, so setChannelId is not called below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        return factory.build();
    }
}
