/*
 * Returns env_test_options rows grouped by mi_category, so a projection such as sum(score) gives
 * one total per category. Its query calls SQLiteDatabase.query directly: the caller's projection,
 * selection, arguments and sort order are used as given, and URI segments add no filter. All
 * writes to the grouped result throw, so changes go through the plain env_test_options handler.
 */
package jp.co.prirevia.primebook.contentprovider.provider.miscore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import jp.co.prirevia.primebook.contentprovider.database.miscore.EnvOptionColumns;

/**
 * Read-only view of env_test_options grouped by mi_category, so an aggregate projection such as
 * sum(score) gives one row per category. Path segments are not used.
 */
public class EnvTestSumContentHandler extends EnvTestContentHandler {
    private static final String URI = "env_test_sum";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.env_test_sum";
    }

    /**
     * The base query has no GROUP BY, so the table is queried directly.
     */
    @Override
    public Cursor query(Context context, final SQLiteOpenHelper openHelper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Locks on the shared open helper, so this query does not run at the same time as other
        // code that synchronizes on the same helper.
        synchronized (openHelper) {
            // Example: a projection of mi_category and sum(score) over rows (a,2), (a,3) and (b,1)
            // gives (a,5) and (b,1). Having is null and the limit is the inherited null, so every
            // group is returned.
            return openHelper.getWritableDatabase().query(getTableName(), projection, selection, selectionArgs,
                    EnvOptionColumns.KEY_MI_CATEGORY, null, sortOrder, getLimit());
        }
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        throw new UnsupportedOperationException("Please insert into /env_test_options !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete from /env_test_options !");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update /env_test_options !");
    }
}
