/*
 * Describes book_reload_schedule to AbstractTable: each column's Java type and which columns form
 * its key.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class ReloadScheduleTable extends AbstractTable implements ReloadScheduleColumns {
    /**
     * Maps column names to Java types: server_update_at is a Date, type and
     * download_manager_reference are int, and failed is boolean. The map is wrapped unmodifiable
     * because the one static map is shared by every instance.
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        Map<String, Class<?>> map = new HashMap<>();
        map.put(KEY_BOOK_ID, String.class);
        map.put(KEY_CONTENT, String.class);
        map.put(KEY_LANGUAGE, String.class);
        map.put(KEY_SERVER_UPDATE_AT, Date.class);
        map.put(KEY_TYPE, int.class);
        map.put(KEY_FAILED, boolean.class);
        map.put(KEY_DOWNLOAD_MANAGER_REFERENCE, int.class);
        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * These five columns form the key together. failed and download_manager_reference are left
     * out, so isPrimaryKey returns false for them.
     */
    private static final Set<String> PRIMARY_KEYS;
    static {
        Set<String> set = new HashSet<>();
        set.add(KEY_BOOK_ID);
        set.add(KEY_CONTENT);
        set.add(KEY_LANGUAGE);
        set.add(KEY_SERVER_UPDATE_AT);
        set.add(KEY_TYPE);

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
