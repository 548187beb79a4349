/*
 * Defines the permanent view books_with_state: every books row whose _id is not in
 * book_delete_schedule, plus a state column worked out per row by a CASE expression. The CASE
 * reads book_reload_schedule by server id and the pages and language_pack tables by _id. The state
 * therefore follows those tables without being stored.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class BookWithStateView extends AbstractView implements BookWithStateColumns {

    @Override
    protected boolean isIfNotExists() {
        return false;
    }

    @Override
    protected boolean isTemporary() {
        return false;
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected String getSelectStatement() {
        final SQLiteQueryBuilder view = new SQLiteQueryBuilder();
        // TABLE_NAME here is the books table, inherited through BookWithStateColumns.
        view.setTables(TABLE_NAME);

        return view.buildQuery(
                new String[]{BookColumns.TABLE_NAME + ".*", getStateValueCase()+" AS "+KEY_STATE},
                "NOT EXISTS ( SELECT * FROM "+DeleteScheduleColumns.TABLE_NAME+" WHERE "+BookColumns.TABLE_NAME+"."+KEY_ID+"="+
                        DeleteScheduleColumns.TABLE_NAME+"."+DeleteScheduleColumns.KEY_BOOK_ID+")",
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Builds the CASE; SQLite takes the first WHEN that holds, so the order sets priority. A
     * reload row with failed>0 gives 3, any other reload row gives 4, a book without any page
     * reached through its language packs gives 2, and the rest give 5. For example, a book with
     * one reload row where failed is 0 skips the first test and gets 4. No branch produces 0 or 1.
     */
    private String getStateValueCase(){

        final StringBuilder builder = new StringBuilder();
        builder.append("CASE ");

        // Check if reloading the book has failed
        builder.append(" WHEN EXISTS (SELECT * FROM book_reload_schedule")
                .append(" WHERE failed>0 AND book_reload_schedule.book_id=").append(BookColumns.TABLE_NAME)
                .append(".").append(BookColumns.KEY_BOOK_SERVER_ID).append(") THEN ").append(STATE_DOWNLOAD_FAILED);
        // Check if the book is currently downloading
        builder.append(" WHEN EXISTS( SELECT * FROM book_reload_schedule WHERE ").append(BookColumns.TABLE_NAME).append(".")
                .append(BookColumns.KEY_BOOK_SERVER_ID).append("=book_reload_schedule.book_id) THEN ")
                .append(STATE_DOWNLOADING);

        // Check if the book has no downloaded pages
        builder.append(" WHEN NOT EXISTS( SELECT * FROM pages, ")
                .append(LanguagePackColumns.TABLE_NAME).append(" WHERE ").append(BookColumns.TABLE_NAME).append(".").append(KEY_ID)
                .append("=").append(LanguagePackColumns.TABLE_NAME).append(".").append(LanguagePackColumns.KEY_BOOK_ID).append(" and ")
                .append(LanguagePackColumns.TABLE_NAME).append(".").append(KEY_ID).append("=")
                .append("pages.language_pack_id) THEN ")
                .append(STATE_READY);

        // Else the book is downloaded and ready to be accessed
        builder.append(" ELSE ")
                .append(STATE_DOWNLOADED);
        builder.append(" END ");
        return builder.toString();
    }
}
