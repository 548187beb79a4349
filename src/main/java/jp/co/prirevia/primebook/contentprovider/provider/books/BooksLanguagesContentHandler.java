/*
 * Lists a book's language packs under books/#/languages, reading the language_pack table. Path
 * segment 1 is matched against book_id and segment 3 against language_id. query adds a condition
 * that drops the "shared" pack. Insert, update and delete all throw UnsupportedOperationException,
 * so this URI is read-only.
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

public class BooksLanguagesContentHandler extends BaseContentHandler {
    private static final String URI = "books/#/languages";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "language_pack";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // Segment 1 is the "#" in books/#/languages, so books/3/languages selects packs with
        // book_id 3.
        PATH_SEGMENT_COLUMNS.append(1, "language_pack.book_id");
        // Key 3 refers to a fourth segment following "languages", as in books/3/languages/en,
        // where "en" is compared with language_id.
        PATH_SEGMENT_COLUMNS.append(3, "language_pack.language_id");
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        // No limit, so every non-shared pack of the book is returned.
        return null;
    }

    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.language_pack";
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        // All write attempts here end in UnsupportedOperationException.
        throw new UnsupportedOperationException("Please insert a bgm into /page_files !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a bgm into /page_files !");
    }

    @Override
    public Cursor query(Context context, final SQLiteOpenHelper openHelper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AtomicReference<String> selectionHolder = new AtomicReference<>(selection);
        AtomicReference<String[]> selectionArgsHolder = new AtomicReference<>(selectionArgs);

        // exclude the shared language pack
        appendSelection(selectionHolder, selectionArgsHolder, "<>", "language_id", "shared");

        // The holders start from the caller's selection and arguments, so the exclusion is built
        // on top of them before the base query runs.
        return super.query(context, openHelper, uri, projection, selectionHolder.get(), selectionArgsHolder.get(), sortOrder);
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a bgm into /page_files !");
    }

}
