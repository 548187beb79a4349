/*
 * Describes the children table to AbstractTable: name as String, birthday as Date, female as
 * boolean.
 */
package jp.co.prirevia.primebook.contentprovider.database.children;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class ChildTable extends AbstractTable implements ChildColumns {
    /**
     * The keys use the ChildColumns-qualified constants. The map is unmodifiable because a single
     * static instance is shared.
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        Map<String, Class<?>> map = new HashMap<>();

        map.put(ChildColumns.KEY_NAME, String.class);
        map.put(ChildColumns.KEY_BIRTHDAY, Date.class);
        map.put(ChildColumns.KEY_IS_FEMALE, boolean.class);

        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The key set is empty, so isPrimaryKey returns false for every column name.
     */
    private static final Set<String> PRIMARY_KEYS;
    static {
        Set<String> set = new HashSet<>();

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
