/*
 * Exposes the recordings table under books/#/recordings. The number in the path, segment 1, is
 * matched against the column named language_pack. No limit or query-parameter columns are set, and
 * reads and writes are left to the base class.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class BookRecordingsContentHandler extends BaseContentHandler {
    private static final String URI = "books/#/recordings";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "recordings";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // put places a key at its sorted position, while append is meant for keys larger than any
        // present. With a single key, both give the same array.
        PATH_SEGMENT_COLUMNS.put(1, "language_pack");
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
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books_recordings";
    }
}
