/*
 * Exposes the child_answer_score_view view under "child_answer_score" for queries only. Rows are
 * narrowed only by the caller's selection, because no path segment or query parameter is mapped to
 * a column and no limit is set. All three write methods throw, and MiScoreValuesContentHandler
 * inherits this read-only behaviour by extending the class.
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

import jp.co.prirevia.primebook.contentprovider.database.miscore.ChildAnswerScoreViewColumns;
import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

/**
 * Read-only access to the child_answer_score_view view (answers joined with their scores).
 */
public class ChildAnswerScoreContentHandler extends BaseContentHandler {
    private static final String URI = "child_answer_score";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        // Reads go to the view by name. A subclass only has to change this accessor to point the
        // same read-only handling at another view.
        return ChildAnswerScoreViewColumns.VIEW_NAME;
    }

    /**
     * No path segments are used; the view has several _id columns.
     */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        return null;
    }

    /**
     * Empty, so no query parameter filters the view.
     */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.child_answer_score";
    }

    /**
     * SQLite views cannot take INSERT, UPDATE or DELETE without INSTEAD OF triggers, so every
     * write is refused with UnsupportedOperationException.
     */
    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        throw new UnsupportedOperationException("This view is read-only!");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("This view is read-only!");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("This view is read-only!");
    }
}
