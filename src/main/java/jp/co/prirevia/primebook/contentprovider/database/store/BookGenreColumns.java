/*
 * Column names of genres_books, a table that pairs a book column with a genre column.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

public interface BookGenreColumns {
	public static final String TABLE_NAME = "genres_books";
	public static final String KEY_SERVER_BOOK_ID = "book";
	public static final String KEY_SERVER_GENRE_ID = "genre";
}
