/*
 * Defines max_category_weight, which reads category_weight and keeps, per child, the largest
 * category total.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class MaxCategoryWeightView extends AbstractView implements MaxCategoryWeightColumns {

    @Override
    protected String getSelectStatement() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        // It reads only the category_weight view, so that view must exist whenever this one is
        // queried.
        builder.setTables(
                CategoryWeightColumns.VIEW_NAME
        );

        // Only the top value is kept, not its category. Example: child 3 with category totals x=7
        // and y=4 gives one row, 3, 7; a tie between categories still gives one row.
        String[] projection = {
                CategoryWeightColumns.VIEW_NAME + "." + CategoryWeightColumns.KEY_CHILD_ID + " AS " + KEY_CHILD_ID,
                "max(" + CategoryWeightColumns.KEY_SUM + ") AS " + KEY_SUM
        };

        String groupBy = CategoryWeightColumns.VIEW_NAME + "." + CategoryWeightColumns.KEY_CHILD_ID;

        return builder.buildQuery(projection, null, null, groupBy, null, null, null);
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected boolean isIfNotExists() {
        return false;
    }

    @Override
    protected boolean isTemporary() {
        return false;
    }
}
