/*
 * Describes env_test_options to AbstractTable: question_id and score as int, mi_category as
 * String.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class EnvOptionTable extends AbstractTable implements EnvOptionColumns {

    /**
     * The map is static and wrapped unmodifiable, so every instance returns the same map from
     * getColumnMap, and no caller can add or drop a column through it.
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        Map<String, Class<?>> map = new HashMap<>();
        
        map.put(KEY_QUESTION_ID, int.class);
        map.put(KEY_MI_CATEGORY, String.class);
        map.put(KEY_SCORE, int.class);
        
        COLUMN_MAP = Collections.unmodifiableMap(map);
    }
    
    /**
     * There are no key columns, so isPrimaryKey returns false for any name.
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
