/*
 * Exposes the language_pack_with_state table or view. The registered URI is "language_pack_state",
 * which differs from the table name, so callers must use the shorter form. Segment 1 of the path
 * is matched against language_pack_with_state._id, and no limit or query-parameter columns are
 * set.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class LanguagePackWithStateTableContentHandler extends BaseContentHandler {

    /**
     * This string is the path callers use. It does not match the name returned by getTableName.
     */
    private static final String URI = "language_pack_state";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "language_pack_with_state";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // For language_pack_state/2, segment 1 is "2", and it is compared with the _id of the
        // state table.
        PATH_SEGMENT_COLUMNS.append(1, "language_pack_with_state._id");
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
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.language_pack_with_state";
    }
}
