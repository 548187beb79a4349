package jp.co.prirevia.primebook.contentprovider.model;

import android.content.Context;
import android.database.Cursor;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class QuestionModel {

    @SuppressWarnings("unused")
    private static final String TAG = QuestionModel.class.getSimpleName();

    private QuestionModel() {}

    /**
     * Looks up the server's alphanumeric ID of the question in the local database.
     * @param context A context for database access.
     * @param id The questions's local database ID.
     * @return The server's ID matching this question.
     * @throws IllegalArgumentException if the requested ID is not available in the database.
     */
    public static String getServerQuestionId(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_QUESTION,
                new String[]{"server_question_id"},
                "_id=?",
                new String[]{String.valueOf(id)},
                null
        );
        // An empty cursor means no question has this local ID; close first so the cursor does not
        // leak on the exception path.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new IllegalArgumentException("The option with the id " + id + " does not exist.");
        }
        // Only the first row is read; _id is the row key, so at most one row matches.
        int serverQuestionIdCol = cursor.getColumnIndexOrThrow("server_question_id");
        String serverQuestionId = cursor.getString(serverQuestionIdCol);
        cursor.close();

        return serverQuestionId;
    }

}
