/*
 * Names the mi_weights view and its output columns, plus the category_weight columns that
 * WeightView selects and groups by.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface WeightColumns {

    String VIEW_NAME = "mi_weights";
    String KEY_MI_CATEGORY = "category";
    String KEY_CHILD_ID = "child_id";
    String KEY_WEIGHT = "weight";
    /* Table-qualified column names of the category_weight view */
    String KEY_MI_CATEGORY_PROJECTION = "category_weight.category_id";
    String KEY_CHILD_ID_PROJECTION = "category_weight.child_id";
}
