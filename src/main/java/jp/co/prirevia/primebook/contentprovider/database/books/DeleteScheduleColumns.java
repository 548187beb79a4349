/*
 * Names the table whose book ids BookWithStateView hides from its rows.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

public interface DeleteScheduleColumns {

    String TABLE_NAME = "book_delete_schedule";

    String KEY_BOOK_ID = "book_id";
}
