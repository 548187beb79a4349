package jp.co.prirevia.primebook.contentprovider.database.books;

/**
 * Specifies the columns in a view that includes a books state
 *
 */
public interface BookWithStateColumns extends BookColumns{

    /**
     * The name of the view
     */
    String VIEW_NAME = "books_with_state";

    /**
     * Denoted by 0 in the database table. The book is being added and nothing has happened yet.
     */
    int STATE_NEW = 0;
    /**
     * Denoted by 1 in the database table. The book has new information but has not been updated yet.
     */
    int STATE_CHANGED = 1;
    /**
     * Denoted by a 2 in the database table. The book has no downloaded pages yet.
     */
    int STATE_READY = 2;
    /**
     * Denoted by a 3 in the database table. The book has failed to download.
     */
    int STATE_DOWNLOAD_FAILED = 3;
    /**
     * Denoted by a 4 in the database table. The book is being downloaded.
     */
    int STATE_DOWNLOADING = 4;
    /**
     * Denoted by a 5 in the database table. This book has no issues regarding its state.
     */
    int STATE_DOWNLOADED = 5;

    /**
     * The key which identifies the state
     */
    String KEY_STATE = "state";
}
