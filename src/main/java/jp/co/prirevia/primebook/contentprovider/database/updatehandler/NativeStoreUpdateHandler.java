/*
 * An upgrade step that creates every table StoreTableLister reports, by running each element's
 * generated SQL.
 */
package jp.co.prirevia.primebook.contentprovider.database.updatehandler;

import android.database.sqlite.SQLiteDatabase;

import jp.co.prirevia.primebook.contentprovider.database.DatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.store.StoreTableLister;

/**
 * DB関連
 *     各ストア対応の為のテーブルを追加します
 */
public class NativeStoreUpdateHandler implements DatabaseUpdateHandler {

  @Override
  public void updateDatabase(SQLiteDatabase db) {
    // Tables are created in list order; an exception from one stops the ones after it.
    for(SqlElement table : (new StoreTableLister()).listSqlElements()){
      db.execSQL(table.getGeneratingString());
    }
  }

}
