/*
 * Names the answer_score table and its columns, with each column's stored SQL type noted beside
 * it.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface AnswerScoreColumns {
    public static final String TABLE_NAME = "answer_score";

    public static final String KEY_VALUE = "value"; //TEXT
    public static final String KEY_CATEGORY_ID = "category_id"; // TEXT
    public static final String KEY_OPTION_ID = "option_id"; //INTEGER
}
