package jp.co.prirevia.primebook.contentprovider.database.books;

/**
 * This adds the columns for the language pack, like the title and author of the book.
 *
 *
 */
public interface LanguagePackColumns  {
    /**
     * The name of the language pack table
     */
    String TABLE_NAME = "language_pack";

    /**
     * The id of the book
     *
     */
    String KEY_BOOK_ID = "book_id";

    /**
     * Id of the language the book is in
     */
    String KEY_LANGUAGE_ID = "language_id";

    /**
     * The author of the book's bgm
     */
    String KEY_BGM_AUTHOR = "bgm_author";

    /**
     * The title of the book
     */
    String KEY_BOOK_TITLE = "book_title";

    /**
     * Description of the book.
     */
    String KEY_DESCRIPTION = "book_description";

    /**
     * The author of the pictures
     */
    String KEY_PICTURE_AUTHOR = "picture_author";

    /**
     * The recommended age range of the book
     */
    String KEY_RECOMMANDED_AGE_RANGE = "recommanded_age";

    /**
     * The author of the story
     */
    String KEY_STORY_AUTHOR = "story_author";

    /**
     * The date that the book language pack was last updated at the server
     */
    String KEY_UPDATED_AT_SERVER = "updated_at_server";

    /**
     * The author of the voice tracks
     */
    String KEY_VOICE_AUTHOR = "voice_author";

    /**
     * The number of pages in the book
     */
    String KEY_PAGE_AMOUNT = "page_amount";
}
