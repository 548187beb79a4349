/*
 * An upgrade step that replaces the book and page recording tables. Each old table is dropped and
 * then rebuilt from the SQL its table class generates, so any rows it held are lost.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.database.sqlite.SQLiteDatabase;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.books.BookRecordingsTable;
import jp.co.prirevia.primebook.contentprovider.database.pages.PageRecordingsTable;

/**
 * 音声ファイル情報のテーブルを修正します
 * 一旦全テーブルドロップしたのち再作成します。
 */
public class AddRecordingTablesUpdateHandler implements DatabaseUpdateHandler {

    @Override
    public void updateDatabase(SQLiteDatabase db) {
        // IF EXISTS lets the step run on a database where the old table was never created.
        db.execSQL("DROP TABLE IF EXISTS recordings");
        db.execSQL(new BookRecordingsTable().getGeneratingString());

        db.execSQL("DROP TABLE IF EXISTS page_recording_files");
        db.execSQL(new PageRecordingsTable().getGeneratingString());
    }

}
