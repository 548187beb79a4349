/*
 * Lists a child's books from childrens_books under children/#/books through BaseContentHandler,
 * and removes them by deleting rows from bookshelf_contains_book. A delete reads the child id, and
 * optionally a book id, from the path, adds them to the caller's selection, and passes the call to
 * a new BookshelfContainsBookContentHandler with that table's URI. Insert and update throw
 * UnsupportedOperationException.
 */
package jp.co.prirevia.primebook.contentprovider.provider.children;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class ChildrenBooksContentHandler extends BaseContentHandler {

    private static final String TAG = ChildrenBooksContentHandler.class.getSimpleName();

    /** URIパス名 */
    private static final String URI = "children/#/books";

    /** パス名で認識されるテーブル名 */
    private static final String TABLE_NAME = "childrens_books";

    /** URIパラメータで認識されるカラム一覧定義 */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS;

    static {
        Map<String, String> map = new HashMap<String, String>();
        QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(map);
    }

    /** URIパスで認識されるカラム一覧定義 */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<String>();
    static {
        // In children/7/books/42, segment 1 (7) is paired with childrens_books.child_id and
        // segment 3 (42) with childrens_books._id.
        PATH_SEGMENT_COLUMNS.append(1, TABLE_NAME + ".child_id");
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
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books";
    }

    @Override
    public Uri insert(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values) {
        // Writes other than delete are refused, so rows change only through the delete below.
        throw new UnsupportedOperationException("Please insert a bgm into /page_files !");
    }

    @Override
    public int update(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values,
                      String where, String[] whereArgs) {
        throw new UnsupportedOperationException("Please update a bgm into /page_files !");
    }

    @Override
    public int delete(Context context, SQLiteOpenHelper dbHelper, Uri uri, String selection,
                      String[] selectionArgs) {
        // パスセグメントの条件をクエリ条件として追加
        List<String> segments = uri.getPathSegments();
        AtomicReference<String> refSelecion = new AtomicReference<String>(selection);
        AtomicReference<String[]> refSelectionArgs = new AtomicReference<String[]>(selectionArgs);

        // The path segments were captured from the request URI beforehand; if uri were reassigned
        // first, they would be read from the bookshelf_contains_book URI instead.
        uri = PrimebookProvider.URI_BOOKSHELF_CONTAINS_BOOK;
        // Segment 1 is the child id; for children/7/books only child_id = 7 is added, so all of
        // that child's rows match. The column names are left unqualified because the target table
        // is bookshelf_contains_book.
        appendSelection(refSelecion, refSelectionArgs, "child_id",
            segments.get(1));
        // More than three segments means a book id follows: children/7/books/42 has four, which
        // adds book_id = 42 and narrows the delete to one book.
        if (segments.size() > 3) {
            appendSelection(refSelecion, refSelectionArgs, "book_id",
                segments.get(3));
        }
        selection = refSelecion.get();
        selectionArgs = refSelectionArgs.get();

        // Delegates to a new handler so that the bookshelf_contains_book path and table settings
        // apply, and returns its count as is.
        return new BookshelfContainsBookContentHandler().delete(context, dbHelper, uri, selection,
            selectionArgs);
    }
}
