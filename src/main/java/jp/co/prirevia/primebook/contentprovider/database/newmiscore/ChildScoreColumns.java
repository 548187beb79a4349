/*
 * Names the child_score table and its value, category, child and date columns.
 */
package jp.co.prirevia.primebook.contentprovider.database.newmiscore;

public interface ChildScoreColumns {
    String TABLE_NAME = "child_score";

    String KEY_VALUE = "value";
    String KEY_CATEGORY_ID = "category_id";
    String KEY_CHILD_ID = "child_id";
    String KEY_DATE = "date";
}
