/*
 * Serves one SQLite table of handled push message ids through the ContentProvider interface.
 * onCreate only builds the open helper; the database file is opened, and its table created, on the
 * first query, insert, update or delete. Every operation ignores the uri and passes the selection
 * and values straight to the push_history table.
 */
package pushx;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The plug-in's store of handled push message ids (PushHistoryStore): table push_history with the
 * column messageId, under the authority &lt;package&gt;.db.push.provider.
 */
public class PushHistoryProvider extends ContentProvider {
    private static final String TABLE = "push_history";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "push_history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id auto-increments, so ids stay unique even after rows are deleted.
                db.execSQL("CREATE TABLE push_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, messageId TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 on failure, which becomes null; a new row id of 5 gives
        // the given uri with /5 appended.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row; the result is the number of rows deleted.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/push_history";
    }
}
