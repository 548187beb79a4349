/*
 * Column names of store_genres: a server genre id and a name.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

public interface GenreColumns {
	public static final String TABLE_NAME = "store_genres";
	public static final String KEY_SERVER_GENRE_ID = "server_genre_id";
	public static final String KEY_NAME = "name";
}
