/*
 * Gives read-only access to a book's background-music row under books/#/bgm. The book id in the
 * path is matched against book_page_files_view.book_id, query adds a type_id filter, and the base
 * class runs the read with a limit of "1". Insert, update and delete all throw
 * UnsupportedOperationException, so a caller must write through the page_files URI instead.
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
import java.util.concurrent.atomic.AtomicReference;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class BookBgmContentHandler extends BaseContentHandler {
    /**
     * The "#" is path segment index 1, so for books/42/bgm the value "42" is the one matched
     * against the book id column.
     */
    private static final String URI = "books/#/bgm";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "book_page_files_view";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // Key 1 is the index of the "#" segment in URI, which ties the number in the path to
        // book_page_files_view.book_id.
        PATH_SEGMENT_COLUMNS.append(1, "book_page_files_view.book_id");
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        // With "1" as the limit, a book that has several matching file rows still yields a single
        // row.
        return "1";
    }

    /**
     * Empty and unmodifiable, so no query-string parameter is turned into a column condition for
     * this URI.
     */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_bgm";
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        // Every write through this URI is refused, and the caller gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Please insert a bgm into /page_files !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a bgm into /page_files !");
    }

    @Override
    public Cursor query(Context context, final SQLiteOpenHelper openHelper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The holders let appendSelection replace both the selection string and its argument
        // array, and the new values are read back with get() afterwards.
        AtomicReference<String> selectionHolder = new AtomicReference<>(selection);
        AtomicReference<String[]> selectionArgsHolder = new AtomicReference<>(selectionArgs);

        //filter bgm
        appendSelection(selectionHolder, selectionArgsHolder, "book_page_files_view.type_id", "audio/default_bgm.mp3");

        // The holders start from the caller's own selection and arguments, so whatever
        // appendSelection built from them is what reaches the base query.
        return super.query(context, openHelper, uri, projection, selectionHolder.get(), selectionArgsHolder.get(), sortOrder);
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a bgm into /page_files !");
    }
}
