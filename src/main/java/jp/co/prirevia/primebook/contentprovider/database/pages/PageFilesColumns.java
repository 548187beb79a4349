/*
 * Column names of the page_files table, plus string constants naming kinds of page file such as
 * art, voice, bgm and last page.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

public interface PageFilesColumns {
	public static final String TABLE_NAME = "page_files";
	/**
	 * '_data' is the column from which Android's ContentProvider.openFileHelper reads a file path.
	 */
	public static final String KEY_PATH = "_data";
	public static final String KEY_LANGUAGE_PACK_ID = "language_pack_id"; 
	public static final String KEY_PAGE_NUMBER = "page_number";
	public static final String KEY_TYPE_ID = "type_id";
	public static final String KEY_DOWNLOAD_DATE = "download_date";
	public static final String ID_ART_FILE = "art";
	public static final String ID_ART_FRONT_FILE = "art_front";
	public static final String ID_ART_BACK_FILE = "art_back";
	public static final String ID_ART_ZERO_FILE = "art_zero";
	public static final String ID_VOICE_FILE = "voice";
	public static final String ID_BGM_FILE = "bgm";
	/**
	 * Unlike the other ID_ values, this one is a relative file path, not a short key.
	 */
	public static final String ID_DEFAULT_BGM_FILE = "audio/default_bgm.mp3";
	public static final String ID_LAST_PAGE_FILE = "last_page";
}
