/*
 * Column names of the pages table, where each row holds a language pack id and page number with a
 * server page id, server update time and subtitle.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

public interface PageColumns {
	public static final String TABLE_NAME = "pages";
	public static final String KEY_LANGUAGE_PACK_ID = "language_pack_id";
	public static final String KEY_PAGE_NUMBER = "page_number";
	public static final String KEY_SERVER_PAGE_ID = "server_page_id";
	public static final String KEY_SERVER_UPDATED_AT = "server_updated_at";
	public static final String KEY_SUBTITLE = "subtitle";
}
