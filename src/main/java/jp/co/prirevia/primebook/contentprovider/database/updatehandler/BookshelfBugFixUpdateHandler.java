/*
 * An upgrade step that rebuilds two views in turn, the children's bookshelf view and then the
 * books-with-state view. Each block drops the old view before running the SQL its view class
 * generates.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.database.sqlite.SQLiteDatabase;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateView;
import jp.co.prirevia.primebook.contentprovider.database.children.ChildBookView;

/**
 * 本棚VIEWと書籍一覧VIEWを再作成します
 */
public class BookshelfBugFixUpdateHandler implements DatabaseUpdateHandler {

    @Override
    public void updateDatabase(SQLiteDatabase db) {
        {
            // Neither drop uses IF EXISTS, so both views must already exist; if this one is
            // missing, execSQL throws and the second view is never touched.
            db.execSQL("DROP VIEW childrens_books");

            ChildBookView newTable = new ChildBookView();
            db.execSQL(newTable.getGeneratingString());
        }
        {
            db.execSQL("DROP VIEW books_with_state");

            BookWithStateView newTable = new BookWithStateView();
            db.execSQL(newTable.getGeneratingString());
        }
    }

}
