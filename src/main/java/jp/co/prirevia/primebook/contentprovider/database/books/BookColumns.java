package jp.co.prirevia.primebook.contentprovider.database.books;

/**
 * This interface contains the constants necessary to link the information coming in from the server and the books page
 *
 *
 */
public interface BookColumns {

    /**
     * Table Name
     */
    String TABLE_NAME ="books";

    /**
     * The ID that refers to the book at the server
     */
    String KEY_BOOK_SERVER_ID="book_server_id";

    /**
     * The url where the image can be found for the book cover
     */
    String KEY_COVER_IMAGE_URL="cover_image_url";

    /**
     * The date the book was added to the bookshelf
     */
    String KEY_ADD_DATE="add_date";

    /**
     * Flag marking the book as broken.
     */
    String KEY_IS_BROKEN = "broken";
}
