/*
 * Looks up one page's media file of one type in the book_page_files_view view, using the book id,
 * page number and type id from the URI. Reads return at most one row. Insert, delete and update
 * all throw, so changes must go through the page-files table handler.
 */
package jp.co.prirevia.primebook.contentprovider.provider.pages;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.database.pages.BookPageFilesColumns;
import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

/**
 * Serves one media file of a page, "books/<book id>/pages/<page number>/<type_id>" (e.g. art_front,
 * voice), read from the book_page_files_view view. Writes go through /page_files.
 */
public class BookPagesFilesContentHandler extends BaseContentHandler {
    /**
     * In this pattern '#' stands for a numeric segment and '*' for any text, so the last segment
     * can be any type id.
     */
    private static final String URI = "books/#/pages/#/*";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return BookPageFilesColumns.VIEW_NAME;
    }

    /**
     * For "books/7/pages/3/voice", segment 1 gives book_id 7, segment 3 gives page_number 3 and
     * segment 4 gives type_id "voice"; segments 0 and 2 are fixed text.
     */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, BookPageFilesColumns.VIEW_NAME + "." + BookPageFilesColumns.KEY_BOOK_ID);
        PATH_SEGMENT_COLUMNS.append(3, BookPageFilesColumns.VIEW_NAME + "." + BookPageFilesColumns.KEY_PAGE_NUMBER);
        PATH_SEGMENT_COLUMNS.append(4, BookPageFilesColumns.VIEW_NAME + "." + BookPageFilesColumns.KEY_TYPE_ID);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    /**
     * The view has a row per language pack of the book, and openFile needs exactly one row.
     */
    @Override
    protected String getLimit() {
        // If the caller gives no sortOrder, SQLite decides which pack's row is kept.
        return "1";
    }

    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_pages_files";
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        // The view is not written through this path; each write method throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Please insert a page file into /page_files !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a page file from /page_files !");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a page file in /page_files !");
    }
}
