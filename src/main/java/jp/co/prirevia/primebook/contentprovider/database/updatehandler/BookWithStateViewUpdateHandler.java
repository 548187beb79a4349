/*
 * An upgrade step that rebuilds the books-with-state view from the SQL BookWithStateView
 * generates, dropping the old view first so the name is free.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.database.sqlite.SQLiteDatabase;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateView;

/**
 * 書籍一覧VIEWを再作成します
 */
public class BookWithStateViewUpdateHandler implements DatabaseUpdateHandler {

    @Override
    public void updateDatabase(SQLiteDatabase db) {
        // IF EXISTS lets the rebuild run whether or not the view is present.
        db.execSQL("DROP VIEW IF EXISTS books_with_state");

        BookWithStateView newTable = new BookWithStateView();
        db.execSQL(newTable.getGeneratingString());
    }

}
