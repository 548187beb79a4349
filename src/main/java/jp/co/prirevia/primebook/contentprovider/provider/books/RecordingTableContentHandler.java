/*
 * Serves the recordings table through the provider by handing its URI path, table name, column
 * maps and MIME type to BaseContentHandler through overridden hooks. Inserts, updates and deletes
 * first run the base implementation and then send change notifications on per-book recordings
 * URIs, so observers of a book's recordings hear about the change. Updates and deletes cannot tell
 * which books were touched, so they notify every book in the books table. An insert notifies only
 * the book named by the inserted language_pack value.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class RecordingTableContentHandler extends BaseContentHandler {

    private static final String TAG = RecordingTableContentHandler.class.getSimpleName();

    /** URIパス名 */
    private static final String URI = "recordings";

    /** パス名で認識されるテーブル名 */
    private static final String TABLE_NAME = "recordings";

    /** URIパラメータで認識されるカラム一覧定義 */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS;
    static {
        Map<String, String> map = new HashMap<String, String>();
        // No query parameters are mapped, and the map is wrapped as unmodifiable so the shared
        // static definition cannot be changed at run time.
        QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(map);
    }

    /** URIパスで認識されるカラム一覧定義 */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<String>();
    static {
        // Path segment index 1 is bound to recordings._id, so for recordings/5 the second segment,
        // 5, is the value paired with that column.
        PATH_SEGMENT_COLUMNS.append(1, TABLE_NAME + "._id");
    }

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getLimit() {
        // Returns null, so this handler supplies no row limit.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.recordings";
    }

    @Override
    public int delete(Context context, SQLiteOpenHelper dbHelper, Uri uri,
                      String selection, String[] selectionArgs) {
        // The base delete runs before any notification, so observers that re-query already see the
        // rows gone; its count is returned unchanged.
        int result = super.delete(context, dbHelper, uri, selection, selectionArgs);
        // Every book id is read because the selection may span rows of any book; with books 3 and
        // 8 this notifies the URIs ending in 3/recordings and 8/recordings.
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_BOOK_TABLE,
            new String[] { "_id" }, null, null, null);
        while (cursor.moveToNext()) {
            String bookID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            Uri notifyUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, bookID + "/"
                + URI);
            context.getContentResolver().notifyChange(notifyUri, null);
        }
        cursor.close();
        return result;
    }

    @Override
    public Uri insert(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values) {
        Uri result = super.insert(context, dbHelper, uri, values);

        // The book segment of the notified URI comes from the inserted language_pack value; for
        // "12" it is URI_BOOK_TABLE with 12/recordings appended, and if the key is absent
        // getAsString gives null and the segment reads null/recordings.
        String languagePack = values.getAsString("language_pack");
        Uri notifyUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, languagePack + "/"
            + URI);
        context.getContentResolver().notifyChange(notifyUri, null);
        return result;
    }

    @Override
    public int update(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        int result = super.update(context, dbHelper, uri, values, selection, selectionArgs);
        // As with delete, the update result is kept while every book's recordings URI is notified.
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_BOOK_TABLE,
            new String[] { "_id" }, null, null, null);
        while (cursor.moveToNext()) {
            String bookID = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            Uri notifyUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, bookID + "/"
                + URI);
            context.getContentResolver().notifyChange(notifyUri, null);
        }
        cursor.close();
        return result;
    }

}
