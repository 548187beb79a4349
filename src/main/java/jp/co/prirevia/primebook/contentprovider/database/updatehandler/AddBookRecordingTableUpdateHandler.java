/*
 * An upgrade step that adds the per-book recordings table by running the SQL that
 * BookRecordingsTable generates; unlike the other rebuild steps, it drops nothing first.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.database.sqlite.SQLiteDatabase;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.books.BookRecordingsTable;

/**
 * 本個別の録音を記録するテーブルを追加します
 */
public class AddBookRecordingTableUpdateHandler implements DatabaseUpdateHandler {

	@Override
	public void updateDatabase(SQLiteDatabase db) {
		BookRecordingsTable newTable = new BookRecordingsTable();
		db.execSQL(newTable.getGeneratingString());
	}
}
