/*
 * Names the child_chooses_option table. It links a child id to an option id and stores a date, a
 * sent_to_server flag, and server-side option, book and question ids.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

public interface ChildChoosesOptionColumns {

    public static final String TABLE_NAME = "child_chooses_option";
    public static final String KEY_CHILD_ID = "child_id"; //INTEGER
    public static final String KEY_OPTION_ID = "option_id"; //INTEGER
    public static final String KEY_DATE = "date";
    public static final String KEY_SENT_TO_SERVER = "sent_to_server"; // BOOLEAN
    public static final String KEY_SERVER_OPTION_ID = "server_option_id";
    public static final String KEY_SERVER_BOOK_ID = "server_book_id";
    public static final String KEY_SERVER_QUESTION_ID = "server_question_id";
}
