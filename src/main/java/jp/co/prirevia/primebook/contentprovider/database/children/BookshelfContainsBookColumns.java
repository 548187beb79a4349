/*
 * Names the bookshelf_contains_book link table and its two columns, child_id and book_id.
 */
package jp.co.prirevia.primebook.contentprovider.database.children;

public interface BookshelfContainsBookColumns {
    public final static String TABLE_NAME = "bookshelf_contains_book";

    public final static String KEY_CHILD_ID = "child_id";
    public final static String KEY_BOOK_ID = "book_id";
}
