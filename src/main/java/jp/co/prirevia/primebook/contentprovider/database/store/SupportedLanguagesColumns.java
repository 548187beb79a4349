/*
 * Column names of store_supported_langs: a book id, a language code and a voice author.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

public interface SupportedLanguagesColumns {
	public static final String TABLE_NAME = "store_supported_langs";
	public static final String KEY_INTERNAL_BOOK_ID = "book_id";
	public static final String KEY_LANGUAGE_CODE = "language_code";
	public static final String KEY_VOICE_AUTHOR = "voice_author";
}
