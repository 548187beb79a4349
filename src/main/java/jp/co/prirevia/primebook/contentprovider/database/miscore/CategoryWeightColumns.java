/*
 * Names the category_weight view and its output columns. The _PROJECTION constants hold
 * table-qualified source columns; one is built from ChildAnsweredQuestionColumns, so it follows
 * that view's names.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface CategoryWeightColumns {

    public static final String VIEW_NAME = "category_weight";
    public static final String KEY_SUM = "mi_weight_sum";
    public static final String KEY_CHILD_ID = "child_id";
    public static final String KEY_CATEGORY_ID = "category_id";

    public static final String KEY_CHILD_ID_PROJECTION = ChildAnsweredQuestionColumns.VIEW_NAME + "." + ChildAnsweredQuestionColumns.KEY_CHILD_ID;
    public static final String KEY_CATEGORY_ID_PROJECTION = "question_category_association.category_id";
}
