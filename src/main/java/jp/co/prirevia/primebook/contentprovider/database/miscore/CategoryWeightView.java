/*
 * Defines the category_weight view. It totals amount per child and category by joining
 * child_answers_question to question_category_association on question id.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class CategoryWeightView extends AbstractView implements CategoryWeightColumns {

    @Override
    protected String getSelectStatement() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(
                ChildAnsweredQuestionColumns.VIEW_NAME + ", question_category_association"
        );
        builder.appendWhere(
            "question_category_association.question_id=" +
            ChildAnsweredQuestionColumns.VIEW_NAME + "." + ChildAnsweredQuestionColumns.KEY_QUESTION_ID
        );

        // sum(amount) leaves amount unqualified, so it resolves to the joined source that has that
        // column. Example: child 3 answered questions 10 and 11, both in category x, with amounts
        // 2 and 5. Grouping by child and category gives one row: 3, x, 7.
        String[] projection = {
              ChildAnsweredQuestionColumns.VIEW_NAME + "." + ChildAnsweredQuestionColumns.KEY_CHILD_ID + " AS " + KEY_CHILD_ID,
              "question_category_association.category_id AS " + KEY_CATEGORY_ID,
              "sum(amount) AS " + KEY_SUM
        };

        String groupBy = ChildAnsweredQuestionColumns.VIEW_NAME + "." + ChildAnsweredQuestionColumns.KEY_CHILD_ID
                       + ", question_category_association.category_id";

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
