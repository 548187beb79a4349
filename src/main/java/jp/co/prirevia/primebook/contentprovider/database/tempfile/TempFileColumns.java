/*
 * Names the tempfiles table and its four column keys: the source URL, the saved file's local path,
 * its stored date and its ETag.
 */
package jp.co.prirevia.primebook.contentprovider.database.tempfile;

public interface TempFileColumns {
	public static final String TABLE_NAME = "tempfiles";

	/**
	 * 保存ファイルのあるURL
	 */
	public static final String KEY_FILE_URL = "url";

	/**
	 * 保存したファイルのパス
	 */
	public static final String KEY_FILE_PATH = "_data";

	/**
	 * 保存したファイルの更新日時
	 */
	public static final String KEY_FILE_STORED_DATE = "download_date";

	/**
	 * 保存したファイルのETag
	 */
	public static final String KEY_ETAG = "etag";
}
