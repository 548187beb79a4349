/*
 * Defines a database view of each book's language packs with a state. Rows of language_pack joined
 * to books are marked STATE_DOWNLOADED unless book_reload_schedule holds a row for the same book
 * server id and language. Every book_reload_schedule row joined to books is marked
 * STATE_DOWNLOADING. getSelectStatement glues the two SELECTs together with UNION.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class LanguagePackWithStateView extends AbstractView implements LanguagePackWithStateColumns {
    /**
     * Correlated subquery over book_reload_schedule, aliased reload_schedule_2. Its WHERE refers
     * to the outer books and language_pack rows, so it only works nested in languagePackQuery; the
     * null projection becomes SELECT *, which EXISTS accepts.
     */
    private String getBookIsInReloadScheduleQuery() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(ReloadScheduleColumns.TABLE_NAME + " reload_schedule_2");
        builder.appendWhere("books.book_server_id=reload_schedule_2." + ReloadScheduleColumns.KEY_BOOK_ID);
        builder.appendWhere(" AND ");
        builder.appendWhere("language_pack.language_id=reload_schedule_2." + ReloadScheduleColumns.KEY_LANGUAGE);

        return builder.buildQuery(null, null, null, null, null, null, null);
    }

    private String languagePackQuery() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("books, language_pack");
        builder.appendWhere("language_pack.book_id=books._id");
        builder.appendWhere(" AND ");
        builder.appendWhere("NOT EXISTS(");
        builder.appendWhere(getBookIsInReloadScheduleQuery());
        builder.appendWhere(")");

        // Keep these three aliases in the same order as in reloadScheduleQuery, because UNION
        // matches columns by position after books.*.
        String[] projection = {
                "books.*",
                "language_pack.language_id AS language_code",
                "language_pack.updated_at_server AS update_at_server",
                STATE_DOWNLOADED + " AS state"
        };

        return builder.buildQuery(projection, null, null, null, null, null, null);
    }

    private String reloadScheduleQuery() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(ReloadScheduleColumns.TABLE_NAME + ", books");
        builder.appendWhere(ReloadScheduleColumns.TABLE_NAME + "." + ReloadScheduleColumns.KEY_BOOK_ID + "=books.book_server_id");

        String[] projection = {
                "books.*",
                ReloadScheduleColumns.TABLE_NAME + "." + ReloadScheduleColumns.KEY_LANGUAGE + " AS language_code",
                ReloadScheduleColumns.TABLE_NAME + "." + ReloadScheduleColumns.KEY_SERVER_UPDATE_AT + " AS update_at_server",
                STATE_DOWNLOADING + " AS state"
        };

        return builder.buildQuery(projection, null, null, null, null, null, null);
    }

    @Override
    protected String getSelectStatement() {
        // Example: book B has language_pack rows en and ja, and a reload entry for ja. The first
        // query yields en as downloaded and the second yields ja as downloading.
        return languagePackQuery() + " UNION " + reloadScheduleQuery();
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected boolean isIfNotExists() {
        return false;
    }

    @Override
    protected boolean isTemporary() {
        return false;
    }
}
