/*
 * Defines child_answers_question. For each child_chooses_option row, it follows the child and the
 * chosen option to that option's question, then outputs the question id and the child id.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class ChildAnsweredQuestionView extends AbstractView implements ChildAnsweredQuestionColumns {

    @Override
    protected String getSelectStatement() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(
                "children, " +
                ChildChoosesOptionColumns.TABLE_NAME + ", " +
                "options, " +
                "questions"
        );
        builder.appendWhere(
            "children._id=" +
            ChildChoosesOptionColumns.TABLE_NAME + "." + ChildChoosesOptionColumns.KEY_CHILD_ID
        );
        builder.appendWhere(" AND ");
        builder.appendWhere(
            "options._id=" +
            ChildChoosesOptionColumns.TABLE_NAME + "." + ChildChoosesOptionColumns.KEY_OPTION_ID
        );
        builder.appendWhere(" AND ");
        builder.appendWhere(
            "questions._id=" +
            "options.question_id"
        );

        // Output names come from KEY_QUESTION_ID and KEY_CHILD_ID, so the child id appears under
        // child_name, which is the name CategoryWeightView groups on.
        String[] columns = {
            KEY_QUESTION_ID_PROJECTION + " AS " + KEY_QUESTION_ID,
            KEY_CHILD_ID_PROJECTION + " AS " + KEY_CHILD_ID
        };

        // There is no DISTINCT or grouping. A child who chose two options of one question appears
        // twice, and both rows count in CategoryWeightView's sum.
        return builder.buildQuery(columns, null, null, null, null, null, null);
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
