/*
 * Exposes the books table under "raw_books", with segment 1 matched against books._id. Unlike
 * BookTableContentHandler it does not override query, so reads come straight from books rather
 * than from the books_with_state view. Writes also go to books through the base class.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class RawBookTableContentHandler extends BaseContentHandler {
    private static final String URI = "raw_books";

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
        // For raw_books/6, segment 1 is "6", and it is compared with books._id.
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

    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        // Same MIME type as "books", though the rows come from the books table rather than the
        // view.
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books";
    }

}
