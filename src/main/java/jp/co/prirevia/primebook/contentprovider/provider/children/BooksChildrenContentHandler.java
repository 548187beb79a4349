/*
 * Exposes the books_children table under books/#/children for reading only. Queries go to
 * BaseContentHandler with the path columns defined here, while insert, update and delete each
 * throw UnsupportedOperationException and point callers to the Bookshelf table.
 */
package jp.co.prirevia.primebook.contentprovider.provider.children;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class BooksChildrenContentHandler extends BaseContentHandler {

    /** URIパス名 */
    private static final String URI = "books/#/children";

    /** パス名で認識されるテーブル名 */
    private static final String TABLE_NAME = "books_children";

    /** URIパラメータで認識されるカラム一覧定義 */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS;

    static {
        Map<String, String> map = new HashMap<String, String>();
        QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(map);
    }

    /** URIパスで認識されるカラム一覧定義 */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<String>();

    static {
        // Path positions count from zero: in books/9/children/2, segment 1 (9) is paired with
        // books_children.book_id and segment 3 (2) with books_children._id, so the first narrows
        // the result to one book and the second to one row.
        PATH_SEGMENT_COLUMNS.append(1, TABLE_NAME + ".book_id");
        PATH_SEGMENT_COLUMNS.append(3, TABLE_NAME + "._id");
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
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // This is the same string that ChildContentHandler returns for the children path.
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.children";
    }

    @Override
    public Uri insert(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values) {
        // Writes are refused outright and never passed to the base class, so nothing reaches
        // books_children through this path.
        throw new UnsupportedOperationException(
            "This method is not supported. Please use the Bookshelf table.");
    }

    @Override
    public int update(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values,
                      String where, String[] whereArgs) {
        throw new UnsupportedOperationException(
            "This method is not supported. Please use the Bookshelf table.");
    }

    @Override
    public int delete(Context context, SQLiteOpenHelper dbHelper, Uri uri, String selection,
                      String[] args) {
        throw new UnsupportedOperationException(
            "This method is not supported. Please use the Bookshelf table.");
    }
}
