/*
 * Package-private handler for the books_with_state view, used by BookTableContentHandler.query for
 * reads on "books". Its own URI is books_with_state. Segment 1 is matched against
 * books_with_state._id, with no limit and no query-parameter columns.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

class BookWithStateTableContentHandler extends BaseContentHandler {
    private static final String URI = "books_with_state";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "books_with_state";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // Qualified with the view name, which keeps the condition tied to this view whatever
        // selection the caller adds.
        PATH_SEGMENT_COLUMNS.append(1, "books_with_state._id");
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
        // Same MIME type as the books handler, so a result served through either URI reports the
        // same type.
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books";
    }
}
