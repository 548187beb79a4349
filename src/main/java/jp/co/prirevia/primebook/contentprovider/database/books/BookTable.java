/*
 * Describes the books table to AbstractTable: server id, cover image URL, date added and a boolean
 * broken flag. Each is NOT NULL, so an insert must supply all four. Only book_server_id is in
 * PRIMARY_KEYS, so the statement ends in UNIQUE (book_server_id), and a second row with the same
 * server id is rejected.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class BookTable extends AbstractTable implements BookColumns {

    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        final Map<String, Class<?>> map = new HashMap<String, Class<?>>();

        map.put(KEY_BOOK_SERVER_ID, String.class);
        map.put(KEY_COVER_IMAGE_URL, String.class);
        // Columns are typed by Java class; AbstractTable looks the SQL type up in DATABASE_TYPES.
        map.put(KEY_ADD_DATE, Date.class);
        map.put(KEY_IS_BROKEN, Boolean.TYPE);

        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The list of unique keys
     */
    private static final Set<String> PRIMARY_KEYS;
    static{
        final Set<String> set = new HashSet<String>();
        set.add(KEY_BOOK_SERVER_ID);
        PRIMARY_KEYS = Collections.unmodifiableSet(set);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected Map<String, Class<?>> getColumnMap() {
        return COLUMN_MAP;
    }

    @Override
    public boolean isPrimaryKey(String columnName) {
        return PRIMARY_KEYS.contains(columnName);
    }
}
