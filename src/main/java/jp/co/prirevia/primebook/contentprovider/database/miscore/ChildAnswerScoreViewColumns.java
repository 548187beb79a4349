/*
 * Gathers the constants of six column interfaces plus VIEW_NAME. Several parents declare
 * TABLE_NAME, so only parent-qualified uses of it compile.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import jp.co.prirevia.primebook.contentprovider.database.children.ChildColumns;

public interface ChildAnswerScoreViewColumns extends
        ChildColumns,
        AnswerScoreColumns,
        ChildChoosesOptionColumns,
        OptionColumns,
        QuestionColumns,
        QuestionTypeColumns {

    public static final String VIEW_NAME = "child_answer_score_view";
}
