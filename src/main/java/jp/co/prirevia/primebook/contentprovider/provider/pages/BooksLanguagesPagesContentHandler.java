/*
 * Serves the pages of one book's language pack as rows of the pages table joined to language_pack,
 * keyed by the book id and language taken from the URI path. The query override only supplies a
 * default page-number ordering before handing off to BaseContentHandler.query. All three write
 * methods throw, so nothing is ever written through the join. The static fields hold the join
 * clause, the map from path segments to columns and an empty query-parameter map, and every
 * instance shares them.
 */
package jp.co.prirevia.primebook.contentprovider.provider.pages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.database.books.LanguagePackColumns;
import jp.co.prirevia.primebook.contentprovider.database.pages.PageColumns;
import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

/**
 * Read-only list of the pages of one language pack of a book, "books/<book id>/languages/<language>/pages",
 * from pages joined with language_pack. Rows come in page order unless a sort order is given.
 */
public class BooksLanguagesPagesContentHandler extends BaseContentHandler {
    /**
     * The # stands for the numeric book id and the * for the language; in
     * books/12/languages/en/pages these are path segments 1 and 3, the keys used in
     * PATH_SEGMENT_COLUMNS.
     */
    private static final String URI = "books/#/languages/*/pages";

    /**
     * Each page row is paired with the language_pack row whose _id equals the page's language-pack
     * id, which gives the rows the pack's book and language columns used by the path mapping.
     * Columns are qualified with their table name because both tables have an _id column.
     */
    private static final String TABLE = PageColumns.TABLE_NAME
            + " INNER JOIN " + LanguagePackColumns.TABLE_NAME + " ON " + LanguagePackColumns.TABLE_NAME + "._id="
            + PageColumns.TABLE_NAME + "." + PageColumns.KEY_LANGUAGE_PACK_ID;

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, LanguagePackColumns.TABLE_NAME + "." + LanguagePackColumns.KEY_BOOK_ID);
        PATH_SEGMENT_COLUMNS.append(3, LanguagePackColumns.TABLE_NAME + "." + LanguagePackColumns.KEY_LANGUAGE_ID);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        // Null sets no row limit for this list.
        return null;
    }

    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books_languages_pages";
    }

    /**
     * Callers use the cursor position as the page index, so the default order is by page number.
     */
    @Override
    public Cursor query(Context context, final SQLiteOpenHelper openHelper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A caller's sort order is used as given; with none, rows are sorted by the page number
        // column, so pages stored as 3, 1, 2 come back as 1, 2, 3.
        String order = sortOrder != null ? sortOrder : PageColumns.TABLE_NAME + "." + PageColumns.KEY_PAGE_NUMBER;
        return super.query(context, openHelper, uri, projection, selection, selectionArgs, order);
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        // Rows of the joined view are not written here; each write method throws before touching
        // the database.
        throw new UnsupportedOperationException("Please insert a page into /pages !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a page from /pages !");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a page in /pages !");
    }
}
