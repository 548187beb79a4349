package jp.co.prirevia.primebook.contentprovider.database.miscore;

/**
 * Question type table for the MiScore.
 *
 */
public interface QuestionTypeColumns {

    /**
     * Column names of the question type table.
     */
    String TABLE_NAME = "question_type";
    String KEY_TYPE = "type";
}
