package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

/**
 * Stores the weights of every child at every category. Each category's
 * weight is calculated as follow:
 *
 * <p>(MAX mi weight sum of a child of a category) / (mi weight sum of
 * the child of a category)</p>
 *
 * @see WeightColumns
 */
public class WeightView extends AbstractView implements WeightColumns {

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected boolean isTemporary() {
        return false;
    }

    @Override
    protected boolean isIfNotExists() {
        return false;
    }

    @Override
    protected String getSelectStatement() {
        // The two sources are joined on child_id only, so each category row of a child is paired
        // with that child's max rows.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("category_weight, "
                + "max_category_weight");
        builder.appendWhere(KEY_CHILD_ID_PROJECTION + "="
                + "max_category_weight.child_id");
        return builder.buildQuery(
                new String[]{
                    KEY_MI_CATEGORY_PROJECTION + " AS "
                        + KEY_MI_CATEGORY,
                    KEY_CHILD_ID_PROJECTION + " AS "
                        + KEY_CHILD_ID,
                    "CAST(max_category_weight.max_mi_weight_sum"
                        + " AS FLOAT)/category_weight.mi_weight_sum"
                        + " AS " + KEY_WEIGHT
                },
                null, null,
                KEY_MI_CATEGORY_PROJECTION
                        + ", " + KEY_CHILD_ID_PROJECTION,
                null, null, null);
    }
}
