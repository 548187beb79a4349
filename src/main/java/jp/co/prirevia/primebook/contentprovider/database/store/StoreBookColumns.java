/*
 * Column names of store_books, which describes a store entry by server id with its name, short and
 * long descriptions, recommended age, cover image URL, the authors of voice, story, pictures and
 * BGM, and a free flag.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

public interface StoreBookColumns {
	public static final String TABLE_NAME = "store_books";
	public static final String KEY_BOOK_SERVER_ID = "book_server_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_SHORT_DESCRIPTION = "short_description";
	public static final String KEY_DESCRIPTION = "description";
	/**
	 * The constant is KEY_RECOMMENDED_AGE, but the column itself is named 'age'.
	 */
	public static final String KEY_RECOMMENDED_AGE = "age";
	public static final String KEY_COVER_IMAGE_URL = "cover_image_url";
	public static final String KEY_VOICE_AUTHOR = "voice_author";
	public static final String KEY_STORY_AUTHOR = "story_author";
	public static final String KEY_PICTURE_AUTHOR = "picture_author";
	public static final String KEY_BGM_AUTHOR = "bgm_author";
	public static final String KEY_IS_FREE = "is_free";
}
