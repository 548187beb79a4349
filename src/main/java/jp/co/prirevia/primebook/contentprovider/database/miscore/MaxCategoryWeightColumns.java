/*
 * Names the max_category_weight view and its columns. KEY_CHILD_ID_PROJECTION is built from
 * CategoryWeightColumns, so it follows that view's names.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface MaxCategoryWeightColumns {

    public static final String VIEW_NAME = "max_category_weight";
    public static final String KEY_SUM = "max_mi_weight_sum";
    public static final String KEY_CHILD_ID = "child_id";

    public static final String KEY_CHILD_ID_PROJECTION = CategoryWeightColumns.VIEW_NAME + "." + CategoryWeightColumns.KEY_CHILD_ID;
}
