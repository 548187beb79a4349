/*
 * Declares the questions table schema for the shared table base: content, server_question_id and
 * title as text, and question_type_id and page_id as integers.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class QuestionTable extends AbstractTable implements QuestionColumns {
    private static final Map<String, Class<?>> COLUMN_MAP;
    private static final Set<String> PRIMARY_KEYS;

    static {
        Map<String, Class<?>> map = new HashMap<>();
        map.put(KEY_CONTENT, String.class);
        map.put(KEY_QUESTION_TYPE_ID, int.class);
        map.put(KEY_PAGE_ID, int.class);
        map.put(KEY_SERVER_QUESTION_ID, String.class);
        map.put(KEY_TITLE, String.class);
        // Built once at class load and shared by all instances, and read-only after wrapping.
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
        // No column is in PRIMARY_KEYS, so every name gives false.
        return PRIMARY_KEYS.contains(columnName);
    }
}
