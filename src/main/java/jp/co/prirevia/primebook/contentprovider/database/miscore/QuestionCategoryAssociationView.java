/*
 * Builds the SELECT for the question_category_association view, which counts, for each
 * answer-score category and question, how many option score rows have a positive value. Options
 * are joined to their question and to their answer_score rows. Rows with a value of 0 or below are
 * dropped before grouping.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

/**
 * Get the amount of options with a positive answer score for every MiCategory and question.
 *
 * @see QuestionCategoryAssociationColumns
 */
public class QuestionCategoryAssociationView
        extends AbstractView implements QuestionCategoryAssociationColumns {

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
        builder.setTables(OptionTable.TABLE_NAME + ", "
                + QuestionTable.TABLE_NAME + ", "
                + "answer_score");
        builder.appendWhere(QuestionTable.TABLE_NAME + "._id="
                + OptionTable.TABLE_NAME + "." + OptionColumns.KEY_QUESTION_ID);
        builder.appendWhere(" AND ");
        builder.appendWhere(OptionTable.TABLE_NAME + "._id=" +
                "answer_score.option_id");
        builder.appendWhere(" AND ");
        builder.appendWhere(QuestionTable.TABLE_NAME + "._id="
                + OptionTable.TABLE_NAME + "." + OptionColumns.KEY_QUESTION_ID);
        builder.appendWhere(" AND ");
        // Only positive scores count, so a category whose options on a question all score 0 gets
        // no row for that question rather than a zero count.
        builder.appendWhere("answer_score.value > 0");
        // For example, a question with three options, two of which score 1 in one category, yields
        // amount 2 for that category and question.
        return builder.buildQuery(
                new String[] {
                        KEY_CATEGORY_ID_PROJECTION
                                + " AS " + KEY_CATEGORY_ID,
                        KEY_QUESTION_ID_PROJECTION + " AS " + KEY_QUESTION_ID,
                        "count(*)" + " AS " + KEY_COUNT
                },
                null,
                null,
                KEY_CATEGORY_ID_PROJECTION + ", "
                    + KEY_QUESTION_ID_PROJECTION,
                null, null, null);
    }

}
