/*
 * Maps book_delete_schedule onto the table of the same name. Segment 1 of the path is matched
 * against book_delete_schedule._id, and no limit or query-parameter columns are set. Nothing else
 * is overridden, so reads and writes are handled by the base class.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class DeleteBookScheduleHandler extends BaseContentHandler {
    private static final String URI = "book_delete_schedule";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "book_delete_schedule";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // For book_delete_schedule/4, segment 1 is "4", and it is compared with the _id column.
        PATH_SEGMENT_COLUMNS.append(1, "book_delete_schedule._id");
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
     * Empty and unmodifiable, so no query-string parameter maps to a column here.
     */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_delete_schedule";
    }
}
