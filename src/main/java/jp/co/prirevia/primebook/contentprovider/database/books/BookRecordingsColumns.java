package jp.co.prirevia.primebook.contentprovider.database.books;

/**
 * Columns to contain the books voice data and associate it with books in the database
 *
 *
 */
public interface BookRecordingsColumns {


    /**
     * The name of the recordings table
     */
    String TABLE_NAME = "recordings";

    /**
     * The language pack that has the recording
     *
     */
    String KEY_BOOK_ID = "language_pack";


    /**
     * The title of the recording
     */
    String KEY_TITLE="title";
}
