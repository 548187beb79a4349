/*
 * Maps cover_download_schedule onto the table of the same name. Segment 1 of the path is matched
 * against cover_download_schedule._id, and no limit or query-parameter columns are set. No
 * operation is overridden, so reads and writes follow the base class behaviour unchanged.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class CoverDownloadScheduleHandler extends BaseContentHandler {
    private static final String URI = "cover_download_schedule";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "cover_download_schedule";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // For cover_download_schedule/9, segment 1 is "9", and it is compared with the _id column.
        PATH_SEGMENT_COLUMNS.append(1, "cover_download_schedule._id");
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
     * Empty and unmodifiable, so query-string parameters add no conditions for this URI.
     */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.cover_download_schedule";
    }
}
