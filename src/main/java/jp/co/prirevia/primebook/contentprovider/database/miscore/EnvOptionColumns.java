/*
 * Names the env_test_options table and its three columns: question_id, mi_category and score.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface EnvOptionColumns {
    public static final String TABLE_NAME = "env_test_options";
    
    public static final String KEY_QUESTION_ID = "question_id";
    public static final String KEY_MI_CATEGORY = "mi_category";
    public static final String KEY_SCORE = "score";
}
