/*
 * Names the score view and its columns: the table-qualified category and child ids it reads, and
 * the aliases it outputs.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface MiScoreValueColumns {

    String VIEW_NAME = "miscorevalues";
    String KEY_MI_CATEGORY = "answer_score.category_id";
    String KEY_CHILD_ID = "children._id";
    String KEY_SCORE = "score";
    String KEY_MI_CATEGORY_IN_VIEW = "category_in_view";
    String KEY_CHILD_ID_IN_VIEW = "mi_child_view";
}
