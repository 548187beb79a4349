/*
 * Exposes the mi_score_values view under "mi_score_values" as a query-only handler. It changes
 * only the URI, the view name and the MIME type, and inherits the empty segment map, the absent
 * limit and the throwing writes.
 */
package jp.co.prirevia.primebook.contentprovider.provider.miscore;

import android.net.Uri;

import jp.co.prirevia.primebook.contentprovider.database.miscore.MiScoreValueView;

/**
 * Read-only access to the mi_score_values view, handled like ChildAnswerScoreContentHandler.
 */
public class MiScoreValuesContentHandler extends ChildAnswerScoreContentHandler {
    private static final String URI = "mi_score_values";

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return MiScoreValueView.VIEW_NAME;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.mi_score_values";
    }
}
