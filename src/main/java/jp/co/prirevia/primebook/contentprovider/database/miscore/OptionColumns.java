package jp.co.prirevia.primebook.contentprovider.database.miscore;

/**
 * Question options table for the MiScore.
 */
public interface OptionColumns {

    /**
     * Column names of the options table used by the miscore views.
     */
    String TABLE_NAME = "options";
    String KEY_CONTENT = "content";
    String KEY_QUESTION_ID = "question_id";
}
