/*
 * Maps the page_files URI directly onto the page_files table. Path segment 1 is matched against
 * page_files._id, and no limit and no query-parameter columns are set. Nothing else is overridden,
 * so reads and writes all follow the base class behaviour, and this is the path named in the other
 * handlers' refusal messages.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.net.Uri;
import android.util.SparseArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;

public class BookPagesMediaContentHandler extends BaseContentHandler {
    private static final String URI = "page_files";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return "page_files";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // For page_files/15, segment 1 is "15", and it is compared with page_files._id.
        PATH_SEGMENT_COLUMNS.append(1, "page_files._id");
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        // A null limit, unlike the bgm handler's "1".
        return null;
    }

    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_pages_files";
    }
}
