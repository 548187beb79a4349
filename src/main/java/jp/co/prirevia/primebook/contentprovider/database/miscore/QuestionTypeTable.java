/*
 * Declares the question_type table schema with one text column, type, which is also the only
 * column it reports as a primary key.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class QuestionTypeTable extends AbstractTable implements QuestionTypeColumns {
    private static final Map<String, Class<?>> COLUMN_MAP;
    private static final Set<String> PRIMARY_KEYS;

    static {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();
        map.put(KEY_TYPE, String.class);
        COLUMN_MAP = Collections.unmodifiableMap(map);
        Set<String> set = new HashSet<String>();
        // Putting type into PRIMARY_KEYS makes isPrimaryKey true for that name alone.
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
        // Uses an exact, case-sensitive match against the set, so a qualified name such as
        // question_type.type gives false.
        return PRIMARY_KEYS.contains(columnName);
    }
}
