/*
 * Defines the SELECT for a persistent view named mi_score_values that gives one row per category
 * and child. It joins children, their chosen options, each option's answer scores, the option's
 * question and question type, and the mi_weights row for the same child and category. It then sums
 * the matched score values and scales the sum by that weight.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

/**
 * A view to get the miscores of each child. Each category's miscore is calculated as follow:
 *
 * <p>SUM(answer_score.value of the options chosen by the child) * mi_weights.weight</p>
 *
 * @see MiScoreValueColumns
 */
public class MiScoreValueView extends AbstractView implements MiScoreValueColumns {

    /**
     * Hides the interface's VIEW_NAME, so getViewName yields this name rather than miscorevalues.
     */
    public static final String VIEW_NAME = "mi_score_values";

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
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("children, child_chooses_option, "
                + OptionTable.TABLE_NAME + ", "
                + "answer_score, "
                + QuestionTable.TABLE_NAME + ", "
                + QuestionTypeTable.TABLE_NAME + ", "
                + WeightView.VIEW_NAME);
        // The comma-listed tables form a cross join, and these AND-chained conditions narrow it to
        // each child's chosen options and their scores.
        builder.appendWhere(KEY_CHILD_ID + "=child_chooses_option.child_id");
        builder.appendWhere(" AND ");
        builder.appendWhere(OptionTable.TABLE_NAME + "._id=child_chooses_option.option_id");
        builder.appendWhere(" AND ");
        builder.appendWhere("answer_score.option_id=" + OptionTable.TABLE_NAME + "._id");
        builder.appendWhere(" AND ");
        builder.appendWhere(QuestionTable.TABLE_NAME + "._id="
                + OptionTable.TABLE_NAME + "." + OptionColumns.KEY_QUESTION_ID);
        builder.appendWhere(" AND ");
        builder.appendWhere(QuestionTable.TABLE_NAME + "." + QuestionColumns.KEY_QUESTION_TYPE_ID + "="
                + QuestionTypeTable.TABLE_NAME + "._id");
        builder.appendWhere(" AND ");
        // Matching the weight row on both child and category leaves one weight per group, so
        // multiplying the group's sum by it gives a single value.
        builder.appendWhere(WeightView.VIEW_NAME + "." + WeightColumns.KEY_CHILD_ID + "="
                + KEY_CHILD_ID);
        builder.appendWhere(" AND ");
        builder.appendWhere(WeightView.VIEW_NAME + "." + WeightColumns.KEY_MI_CATEGORY + "="
                + KEY_MI_CATEGORY);
        // Grouped by category and child, a child who chose options scoring 2 and 3 in one category
        // with weight 1.5 gets score (2+3)*1.5 = 7.5.
        return builder.buildQuery(
                new String[]{
                    KEY_MI_CATEGORY
                        + " AS " + KEY_MI_CATEGORY_IN_VIEW,
                    KEY_CHILD_ID
                        + " AS " + KEY_CHILD_ID_IN_VIEW,
                    QuestionTypeTable.TABLE_NAME + "." + QuestionTypeColumns.KEY_TYPE,
                    "sum(value)*" + WeightView.VIEW_NAME + "." + WeightColumns.KEY_WEIGHT + " AS " + KEY_SCORE
                },
                null, null,
                KEY_MI_CATEGORY
                    + ", " + KEY_CHILD_ID, null, null, null);
    }
}
