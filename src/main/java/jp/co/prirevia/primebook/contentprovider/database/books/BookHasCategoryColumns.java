package jp.co.prirevia.primebook.contentprovider.database.books;

/**
 * Links books to categories, one row per pair.
 */
public interface BookHasCategoryColumns {

    /**
     * The name of the table this refers to.
     */
    String TABLE_NAME = "book_has_category";
    /**
     * The id of the book in question.
     */
    String KEY_BOOK_ID = "book_id";


    /**
     * The category the book is associated with
     */
    String KEY_CATEGORY_ID = "category_id";


}
