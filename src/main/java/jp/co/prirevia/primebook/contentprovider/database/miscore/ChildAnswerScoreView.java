/*
 * Defines child_answer_score_view, an inner join over children, child_chooses_option, options,
 * questions, answer_score and question_type. Each chosen option is followed to its question, that
 * question's type, and the answer_score rows for that option. A choice with two score rows
 * therefore becomes two rows.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class ChildAnswerScoreView extends AbstractView implements ChildAnswerScoreViewColumns {

    @Override
    protected String getSelectStatement() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(
                "children, " +
                ChildChoosesOptionColumns.TABLE_NAME + ", " +
                "options, " +
                "questions, " +
                AnswerScoreColumns.TABLE_NAME + ", " +
                "question_type");

        builder.appendWhere(
                "children._id=" +
                ChildChoosesOptionColumns.TABLE_NAME + "." + ChildChoosesOptionColumns.KEY_CHILD_ID);
        builder.appendWhere(" AND ");
        builder.appendWhere(
                "options._id=" +
                ChildChoosesOptionColumns.TABLE_NAME + "." + ChildChoosesOptionColumns.KEY_OPTION_ID);
        builder.appendWhere(" AND ");
        builder.appendWhere(
            "questions._id=" +
            "options.question_id");
        builder.appendWhere(" AND ");
        builder.appendWhere(
                "questions.question_type_id=" +
                "question_type._id"
        );
        builder.appendWhere(" AND ");

        // Without this condition, answer_score would join as a cross product, pairing every choice
        // with every score row.
        builder.appendWhere(
                AnswerScoreColumns.TABLE_NAME + "." + AnswerScoreColumns.KEY_OPTION_ID + "=" +
                "options._id");

        // The null projection makes the builder emit SELECT *, so the view keeps every column of
        // all six tables.
        return builder.buildQuery(null, null, null, null, null, null, null);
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
