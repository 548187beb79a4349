/*
 * Describes the cover_download_schedule table to AbstractTable: a long book id and a long download
 * id, both NOT NULL. Only book_id is in PRIMARY_KEYS, so the UNIQUE constraint allows one
 * scheduled cover download per book. Scheduling a second one for the same book while a row remains
 * violates it.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class CoverDownloadScheduleTable extends AbstractTable implements CoverDownloadScheduleColumns{
    /**
     * The column map for the table
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        final Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put(KEY_BOOK_ID, long.class);
        map.put(KEY_DOWNLOAD_ID, long.class);
        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

     /**
     * The list of unique keys
     */
    private static final Set<String> PRIMARY_KEYS;
    static{
        final Set<String> set = new HashSet<String>();
        // download_id stays out of the key, so two books may share a download id.
        set.add(KEY_BOOK_ID);
        PRIMARY_KEYS = Collections.unmodifiableSet(set);
    }


    @Override
    protected Map<String, Class<?>> getColumnMap() {
        return COLUMN_MAP;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public boolean isPrimaryKey(String columnName) {
        return PRIMARY_KEYS.contains(columnName);
    }
}
