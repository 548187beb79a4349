/*
 * Serves the questions on one page number of one book by querying questions joined to pages and
 * language packs, with the book id and page number taken from the URI. The filter names no
 * language, so a page number that exists in several packs yields the questions of each of those
 * pages. Reads run through BaseContentHandler on the joined table; insert, delete and update all
 * throw, so writes must target the plain questions handler.
 */
package jp.co.prirevia.primebook.contentprovider.provider.miscore;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.database.books.LanguagePackColumns;
import jp.co.prirevia.primebook.contentprovider.database.miscore.QuestionColumns;
import jp.co.prirevia.primebook.contentprovider.database.pages.PageColumns;
import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

/**
 * Read-only list of the questions of one page of a book, "books/<book id>/pages/<page number>/question",
 * from questions joined with their pages and language packs (any language).
 */
public class BookPagesQuestionContentHandler extends BaseContentHandler {
    private static final String URI = "books/#/pages/#/question";

    /**
     * The inner joins drop any question whose page row or pack row is missing. Columns are
     * qualified by table name because all three tables have an _id column.
     */
    private static final String TABLE = QuestionColumns.TABLE_NAME
            + " INNER JOIN " + PageColumns.TABLE_NAME + " ON " + PageColumns.TABLE_NAME + "._id="
            + QuestionColumns.TABLE_NAME + "." + QuestionColumns.KEY_PAGE_ID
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

    /**
     * For "books/7/pages/3/question", segment 1 ("7") is matched to language_pack.book_id and
     * segment 3 ("3") to pages.page_number; segments 0, 2 and 4 are fixed text.
     */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, LanguagePackColumns.TABLE_NAME + "." + LanguagePackColumns.KEY_BOOK_ID);
        PATH_SEGMENT_COLUMNS.append(3, PageColumns.TABLE_NAME + "." + PageColumns.KEY_PAGE_NUMBER);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        return null;
    }

    /**
     * Empty, so no query parameter narrows this list.
     */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_pages_question";
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        // Writes to the joined result are refused: all three write methods throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Please insert a question into /questions !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a question from /questions !");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a question in /questions !");
    }
}
