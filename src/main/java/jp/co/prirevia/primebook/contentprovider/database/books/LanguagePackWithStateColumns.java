package jp.co.prirevia.primebook.contentprovider.database.books;

/**
 * The columns associated with the view which contain the state of a language pack.
 *
 *
 */
public interface LanguagePackWithStateColumns extends BookColumns {

    /**
     * The name of the view
     */
    String VIEW_NAME = "language_pack_with_state";

    /**
     * The code of the language the book is in
     */
    String KEY_LANGUAGE_CODE = "language_code";

    /**
     * Denoted by a 0 in the database table. The book is new and should be scheduled to be downloaded.
     */
    int STATE_NEW = 0;
    /**
     * Denoted by a 1 in the database table. The book's language pack needs to be updated.
     */
    int STATE_CHANGED = 1;
    /**
     * Denoted by a 2 in the database table. The book is at the server and ready to be downloaded.
     */
    int STATE_READY = 2;
    /**
     * Denoted by a 3 in the database table. The book's language pack is being downloaded currently
     */
    int STATE_DOWNLOADING = 3;
    /**
     * Denoted by a 4 in the database table. The book's language pack is correct as of the last download
     */
    int STATE_DOWNLOADED = 4;
    /**
     * The key that denotes this items state
     */
    String KEY_STATE = "state";
    /**
     * The column that includes the last updated value
     */
    String KEY_UPDATED_AT_SERVER = "update_at_server";
}
