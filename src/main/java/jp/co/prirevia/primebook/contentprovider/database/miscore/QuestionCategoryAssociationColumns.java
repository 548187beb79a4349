package jp.co.prirevia.primebook.contentprovider.database.miscore;

/**
 * Get the amount of options with a positive answer score for every MiCategory and question.
 *
 * @see QuestionCategoryAssociationView
 */
public interface QuestionCategoryAssociationColumns {
    /**
     * Names of the view's result columns.
     */
    String VIEW_NAME = "question_category_association";
    String KEY_CATEGORY_ID = "category_id";
    String KEY_COUNT = "amount";
    String KEY_QUESTION_ID = "question_id";
    /* Table-qualified column names of the underlying tables */
    String KEY_CATEGORY_ID_PROJECTION = "answer_score.category_id";
    String KEY_QUESTION_ID_PROJECTION = QuestionTable.TABLE_NAME + "._id";
}
