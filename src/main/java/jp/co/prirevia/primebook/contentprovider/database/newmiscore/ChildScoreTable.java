/*
 * Declares the child_score table schema, with value and category_id as text, date as a Date and
 * child_id as a long, and no primary key column.
 */
package jp.co.prirevia.primebook.contentprovider.database.newmiscore;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class ChildScoreTable extends AbstractTable implements ChildScoreColumns {
    private static final Map<String, Class<?>> COLUMN_MAP;
    private static final Set<String> PRIMARY_KEYS;

    static {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put(KEY_VALUE, String.class);
        map.put(KEY_CATEGORY_ID, String.class);
        map.put(KEY_DATE, Date.class);
        map.put(KEY_CHILD_ID, long.class);
        // Static and unmodifiable, so every instance shares the same read-only column map.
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
        // PRIMARY_KEYS is empty, so this is false for every column name, date and child_id
        // included.
        return PRIMARY_KEYS.contains(columnName);
    }
}
