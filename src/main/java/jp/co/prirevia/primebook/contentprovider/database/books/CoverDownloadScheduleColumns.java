package jp.co.prirevia.primebook.contentprovider.database.books;

public interface CoverDownloadScheduleColumns {

    /**
     * The name of the table
     */
    String TABLE_NAME = "cover_download_schedule";

    /**
     * The id associated with the book
     */
    String KEY_BOOK_ID = "book_id";

    /**
     * The id of the download the book cover
     */
    String KEY_DOWNLOAD_ID = "download_id";
}
