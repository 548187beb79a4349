/*
 * An upgrade step that swaps in a new definition of the book page files view by dropping the old
 * view and creating it again from BookPageFilesView's SQL.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.database.sqlite.SQLiteDatabase;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.pages.BookPageFilesView;

public class BookPageFilesViewUpdateHandler implements DatabaseUpdateHandler {

    @Override
    public void updateDatabase(SQLiteDatabase db) {
        // This drop has no IF EXISTS, so the view must already exist for the step to get past it.
        db.execSQL("DROP VIEW book_page_files_view");

        BookPageFilesView newTable = new BookPageFilesView();
        db.execSQL(newTable.getGeneratingString());
    }

}
