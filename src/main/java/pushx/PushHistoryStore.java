/*
 * Remembers which push message ids have been handled, in the push_history table of a content
 * provider reached through RePlugin's PluginProviderClient with the plugin context. exists asks
 * for rows whose messageId matches, and save inserts one row. Both catch every Throwable, so a
 * failed lookup reads as an unseen id and a failed insert returns null.
 */
package pushx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.loader.p.PluginProviderClient;

public class PushHistoryStore {
    private Uri uri;
    private Context context;

    public PushHistoryStore(Context context) {
        this.context = context;
        this.uri = Uri.withAppendedPath(Uri.parse("content://" + context.getPackageName() + ".db.push.provider"), "push_history");
    }

    public final boolean exists(String messageId) {
        Cursor cursor = null;
        try {
            context.getContentResolver();
            cursor = PluginProviderClient.query(RePlugin.getPluginContext(), this.uri, null, "messageId= ?", new String[]{messageId}, "_id desc");
            // A null cursor counts as not found; any matching row, duplicates included, counts as
            // found.
            return cursor != null && cursor.getCount() > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            // The cursor is closed on every path, including after a query error.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final Uri save(String messageId) {
        try {
            ContentValues values = new ContentValues();
            values.put("messageId", messageId);
            context.getContentResolver();
            return PluginProviderClient.insert(RePlugin.getPluginContext(), this.uri, values);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
