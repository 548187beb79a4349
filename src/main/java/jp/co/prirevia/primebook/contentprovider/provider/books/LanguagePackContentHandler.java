/*
 * Exposes the language_pack table under its own URI, keyed by language_pack._id through path
 * segment 1. It uses the same table as the books/#/languages handler, but without that handler's
 * "shared" exclusion or its refusal of writes. Reads and writes therefore follow the base class.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class LanguagePackContentHandler extends BaseContentHandler {

    private static final String URI = "language_pack";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "language_pack";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // Here segment 1 is the pack's own _id, not a book id as in the books/#/languages handler.
        PATH_SEGMENT_COLUMNS.append(1, "language_pack._id");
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
     * Empty and unmodifiable, so no query-string parameter adds a condition.
     */
    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.language_pack";
    }

}
