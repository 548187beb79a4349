package jp.co.prirevia.primebook.contentprovider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.updatehandler.AddBookRecordingTableUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.updatehandler.AddRecordingTablesUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.updatehandler.BookPageFilesViewUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.updatehandler.BookWithStateViewUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.updatehandler.BookshelfBugFixUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.updatehandler.ChildAnswerJoinViewUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.updatehandler.MiHistoryDatabaseUpdateHandler;
import jp.co.prirevia.primebook.contentprovider.database.updatehandler.NativeStoreUpdateHandler;

/**
 * This class is the database access object for the application database.
 *
 */
public class ApplicationDBOpenHelper extends SQLiteOpenHelper{

    private final List<SqlElement> sqlElements;

    private static final String DATABASE_NAME = "database.db";

    /**
     * The handler at index n upgrades the schema from version n+1 to n+2. Entries repeat where one
     * handler serves several version steps, so the order and count must never change; only append
     * new handlers at the end.
     */
    private static final List<DatabaseUpdateHandler> UPDATE_HANDLERS = Collections.unmodifiableList(Arrays
            .asList(new DatabaseUpdateHandler[] { new BookPageFilesViewUpdateHandler(), new BookPageFilesViewUpdateHandler(),
                    new BookshelfBugFixUpdateHandler(), new BookshelfBugFixUpdateHandler(),
                    new ChildAnswerJoinViewUpdateHandler(), new ChildAnswerJoinViewUpdateHandler(),
                    new BookWithStateViewUpdateHandler(), new BookWithStateViewUpdateHandler(),
                    new BookWithStateViewUpdateHandler(), new AddBookRecordingTableUpdateHandler(),
                    new AddRecordingTablesUpdateHandler(), new AddRecordingTablesUpdateHandler(),
                    new AddRecordingTablesUpdateHandler(),
                    new MiHistoryDatabaseUpdateHandler(), new NativeStoreUpdateHandler() }));
    /**
     * The schema version follows the handler count, e.g. 15 handlers give version 16. Adding a
     * handler raises the version and triggers onUpgrade on existing installs.
     */
    private static final int VERSION = UPDATE_HANDLERS.size()+1;

    /**
     * Constructor
     * @param context the context for which this will provide access.
     * @param name the name of the database
     */
    public ApplicationDBOpenHelper(Context context, String name, Collection<SqlElementLister> sqlElementLists) {
        super(context, name, null, VERSION);

        // Collects every element from all listers in iteration order; onCreate runs them in this
        // order, so tables must come before views that select from them.
        List<SqlElement> sqlElements = new ArrayList<SqlElement>();
        for(SqlElementLister lister : sqlElementLists){
            sqlElements.addAll(lister.listSqlElements());
        }
        this.sqlElements = Collections.unmodifiableList(sqlElements);
    }

    /**
     * Constructor, calls {@link #ApplicationDBOpenHelper(Context, String, Collection)} with the
     * {@link ApplicationDBOpenHelper#DATABASE_NAME} as the database name.
     * @param context the context fore which to provide access to the database.
     */
    public ApplicationDBOpenHelper(Context context, Collection<SqlElementLister> sqlElementLists) {

        this(context, DATABASE_NAME, sqlElementLists);
    }


    /**
     * This will make the tables in the database
     *
     * @param database the database in which to create the tables
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        // A fresh install builds the latest schema directly from the elements, without running any
        // update handler.
        for (SqlElement element : sqlElements) {
            database.execSQL(element.getGeneratingString());
        }

    }

    /**
     * This will update the database to the newer version
     *
     * @param db         the database to upgrade to the newer version
     * @param oldVersion the old version of the database.
     * @param newVersion the new version this will attempt to implement.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs each step in turn, e.g. upgrading from 3 to 5 calls the handlers at indexes 2 and
        // 3. Version 1 maps to index 0, so oldVersion must be at least 1.
        for (int currentVersion = oldVersion; currentVersion < newVersion; currentVersion++) {
            UPDATE_HANDLERS.get(currentVersion - 1).updateDatabase(db);
        }


    }


}
