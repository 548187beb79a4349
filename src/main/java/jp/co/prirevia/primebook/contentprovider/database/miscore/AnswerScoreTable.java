/*
 * Describes answer_score to AbstractTable: value and category_id as String, option_id as int, with
 * no key columns.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class AnswerScoreTable extends AbstractTable implements AnswerScoreColumns {

    /**
     * The map is static and unmodifiable, so every instance shares one map that no caller can
     * change.
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        Map<String, Class<?>> map = new HashMap<>();

        map.put(KEY_VALUE, String.class);
        map.put(KEY_CATEGORY_ID, String.class);
        map.put(KEY_OPTION_ID, int.class);

        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The set is empty, so isPrimaryKey returns false for any name. ChildAnswerScoreView joins
     * this table to options through option_id.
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
