package jp.co.prirevia.primebook.contentprovider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * This interface provides a method for how to update the database
 *
 *
 */
public interface DatabaseUpdateHandler {

    /**
     * Applies one version step of schema changes to an existing database.
     */
    void updateDatabase(SQLiteDatabase database);

}
