/*
 * Maps the book_reload_schedule URI path to the table of the same name for BaseContentHandler,
 * with no query-parameter columns, the row id taken from the path and a directory MIME type; every
 * operation uses the base implementation unchanged.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class ReloadBookScheduleHandler extends BaseContentHandler {

    /** URIパス名 */
    private static final String URI = "book_reload_schedule";

    /** パス名で認識されるテーブル名 */
    private static final String TABLE_NAME = "book_reload_schedule";

    /** URIパラメータで認識されるカラム一覧定義 */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS;
    static {
        Map<String, String> map = new HashMap<String, String>();
        QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(map);
    }

    /** URIパスで認識されるカラム一覧定義 */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<String>();
    static {
        // For book_reload_schedule/4, segment 1 holds 4 and is paired with
        // book_reload_schedule._id.
        PATH_SEGMENT_COLUMNS.append(1, TABLE_NAME + "._id");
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
        // Null means this handler sets no row limit.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_reload_schedule";
    }

}
