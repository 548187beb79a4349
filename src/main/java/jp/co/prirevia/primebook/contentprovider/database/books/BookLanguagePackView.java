/*
 * Defines the permanent view book_language_pack_view, which pairs every book with each of its
 * language packs by matching language_pack.book_id to books._id. A book with two packs gives two
 * rows, and one with none gives no row. Because isIfNotExists is false, creating it again fails.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class BookLanguagePackView extends AbstractView implements BookLanguagePackColumns{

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
        view.setTables(BookColumns.TABLE_NAME+", "+LanguagePackColumns.TABLE_NAME);
        view.appendWhere(LanguagePackColumns.TABLE_NAME+"."+LanguagePackColumns.KEY_BOOK_ID+"="+BookColumns.TABLE_NAME+"."+KEY_ID);

        // Both tables carry _id, so books._id is aliased first to give one unambiguous _id column.
        return view.buildQuery(new String[]{BookColumns.TABLE_NAME+"."+KEY_ID+" AS "+KEY_ID,
                        BookColumns.TABLE_NAME+".*",
                        LanguagePackColumns.TABLE_NAME+".*"},
                null, null, null, null, null, null);
    }
}
