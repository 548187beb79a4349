/*
 * Lists the options of one question. It reuses OptionContentHandler's table, limit and empty
 * query-parameter map, but with its own URI pattern and segment map. Reads filter options by the
 * question id in the path; insert, delete and update throw, so changes must go to the plain
 * options handler.
 */
package jp.co.prirevia.primebook.contentprovider.provider.miscore;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import jp.co.prirevia.primebook.contentprovider.database.miscore.OptionColumns;

/**
 * Read-only list of the options of one question, "questions/<question id>/options". Writes go
 * through /options.
 */
public class QuestionsOptionsContentHandler extends OptionContentHandler {
    private static final String URI = "questions/#/options";

    @Override
    public String getUri() {
        return URI;
    }

    /**
     * For "questions/12/options", segment 1 ("12") is matched against options.question_id rather
     * than options._id, which gives every option of question 12.
     */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, OptionColumns.TABLE_NAME + "." + OptionColumns.KEY_QUESTION_ID);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.questions_options";
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        // Writes are refused here even though the parent accepts them, so no write can target a
        // question-scoped path.
        throw new UnsupportedOperationException("Please insert an option into /options !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete an option from /options !");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update an option in /options !");
    }
}
