/*
 * Names the book_reload_schedule table and its columns. TYPE_BOOK_SHARED_ZIP (0) and
 * TYPE_BOOK_LANGUAGE_ZIP (1) are values for the type column, which ReloadScheduleTable maps to
 * int.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

public interface ReloadScheduleColumns {
    public static final String TABLE_NAME = "book_reload_schedule";

    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_SERVER_UPDATE_AT = "server_update_at";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FAILED = "failed";
    public static final String KEY_DOWNLOAD_MANAGER_REFERENCE = "download_manager_reference";

    public static final int TYPE_BOOK_SHARED_ZIP = 0;
    public static final int TYPE_BOOK_LANGUAGE_ZIP = 1;
}
