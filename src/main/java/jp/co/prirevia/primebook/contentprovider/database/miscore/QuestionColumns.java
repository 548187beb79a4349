/*
 * Names the questions table and gives the SQL name of each of its columns, as used by
 * QuestionTable and the score views.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

/**
 * Question table for the MiScore.
 *
 */
public interface QuestionColumns {

    String TABLE_NAME = "questions";
    String KEY_CONTENT = "content";
    String KEY_QUESTION_TYPE_ID = "question_type_id";
    String KEY_PAGE_ID = "page_id";
    String KEY_SERVER_QUESTION_ID = "server_question_id";
    String KEY_TITLE = "title";
}
