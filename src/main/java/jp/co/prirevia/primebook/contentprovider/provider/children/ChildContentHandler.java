/*
 * Binds the children path to the children table for BaseContentHandler and relies on the base
 * class for every operation, with the row id taken from the path and no query-parameter columns.
 */
package jp.co.prirevia.primebook.contentprovider.provider.children;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class ChildContentHandler extends BaseContentHandler {
    /** URIパス名 */
    private static final String URI = "children";

    /** パス名で認識されるテーブル名 */
    private static final String TABLE_NAME = "children";

    /** URIパラメータで認識されるカラム一覧定義 */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS;

    static {
        Map<String, String> map = new HashMap<String, String>();
        QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(map);
    }

    /** URIパスで認識されるカラム一覧定義 */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<String>();

    static {
        // For children/7, segment 1 is 7 and is paired with children._id.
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
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Returns this directory MIME type for any URI; it is the same string
        // BooksChildrenContentHandler uses.
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.children";
    }
}
