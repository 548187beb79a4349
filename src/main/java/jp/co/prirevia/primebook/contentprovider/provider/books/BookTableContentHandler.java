/*
 * Registers URI "books" with the books table, but answers every query from the books_with_state
 * view. It does this by handing the call to a new BookWithStateTableContentHandler, whose path
 * column is books_with_state._id. Insert, update and delete are not overridden here, so they reach
 * the base class with this handler's books table and books._id column.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class BookTableContentHandler extends BaseContentHandler {
    private static final String URI = "books";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "books";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, "books._id");
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        return null;
    }

    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books";
    }

    @Override
    public Cursor query(Context context, final SQLiteOpenHelper openHelper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are passed on unchanged, so any column they name
        // must exist in books_with_state. A new handler per call carries no state, because its
        // settings are all static.
        return new BookWithStateTableContentHandler().query(context, openHelper, uri, projection, selection, selectionArgs, sortOrder);
    }
}
