/*
 * Names the child_answers_question view. KEY_CHILD_ID is the output name child_name, which holds
 * children._id; the _PROJECTION constants are the qualified source columns.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface ChildAnsweredQuestionColumns {
    public static final String VIEW_NAME = "child_answers_question";
    public static final String KEY_CHILD_ID = "child_name";
    public static final String KEY_QUESTION_ID = "question_id";

    public static final String KEY_QUESTION_ID_PROJECTION = "questions._id";
    public static final String KEY_CHILD_ID_PROJECTION = "children._id";
}
