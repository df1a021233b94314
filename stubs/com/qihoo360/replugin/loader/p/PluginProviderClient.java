// Stand-in for the host framework's provider client: plug-in providers are reached through the
// context's own ContentResolver.
package com.qihoo360.replugin.loader.p;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class PluginProviderClient {
    public static Cursor query(Context c, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return c.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static Uri insert(Context c, Uri uri, ContentValues values) {
        return c.getContentResolver().insert(uri, values);
    }
}
