/*
 * Column names of page_recording_files, where each row ties a file path to a recording id and a
 * page number.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

public interface PageRecordingsColumns {
	public static final String TABLE_NAME = "page_recording_files";
	public static final String KEY_RECORDING_ID = "recording_id";
	public static final String KEY_PATH = "_data";
	public static final String KEY_PAGE_NUMBER = "page_number";
}
