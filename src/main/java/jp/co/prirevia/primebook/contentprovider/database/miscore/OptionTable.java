/*
 * Declares the options table schema, with content as text and question_id as an integer, and
 * reports its name from OptionColumns.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class OptionTable extends AbstractTable implements OptionColumns {
    private static final Map<String, Class<?>> COLUMN_MAP;
    private static final Set<String> PRIMARY_KEYS;

    static {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put(KEY_CONTENT, String.class);
        map.put(KEY_QUESTION_ID, int.class);
        // Wrapped unmodifiable so the shared static map rejects changes made through getColumnMap.
        COLUMN_MAP = Collections.unmodifiableMap(map);
        PRIMARY_KEYS = Collections.unmodifiableSet(
                new HashSet<String>());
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
        // PRIMARY_KEYS is empty, so this returns false for every column name.
        return PRIMARY_KEYS.contains(columnName);
    }
}
