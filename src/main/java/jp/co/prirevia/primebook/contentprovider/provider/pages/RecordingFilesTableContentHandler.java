/*
 * Exposes the page_recording_files table under "page_recording_files", with the id in path segment
 * 1 paired with the table's _id column. No row limit, no query-parameter columns and a list MIME
 * type complete the handler.
 */
package jp.co.prirevia.primebook.contentprovider.provider.pages;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.database.pages.PageRecordingsColumns;
import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

/**
 * Plain handler for the page_recording_files table, addressed as "page_recording_files/<id>".
 */
public class RecordingFilesTableContentHandler extends BaseContentHandler {
    private static final String URI = "page_recording_files";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return PageRecordingsColumns.TABLE_NAME;
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // For page_recording_files/4, segment 0 is the table path and segment 1 is "4", paired
        // with the _id column.
        PATH_SEGMENT_COLUMNS.append(1, PageRecordingsColumns.TABLE_NAME + "._id");
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        // No row limit is set for this table.
        return null;
    }

    /**
     * Empty and unmodifiable: no query parameter names a column here.
     */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.page_recording_files";
    }
}
