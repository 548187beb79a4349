/*
 * Describes child_chooses_option to AbstractTable, with no key columns.
 */
package jp.co.prirevia.primebook.contentprovider.database.miscore;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class ChildChoosesOptionTable extends AbstractTable implements ChildChoosesOptionColumns {

    /**
     * child_id and option_id are int; these are the columns both answer views join to children._id
     * and options._id. The server-side ids are String and date is a Date. The map is static and
     * unmodifiable, so callers cannot change the shared map.
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        Map<String, Class<?>> map = new HashMap<>();

        map.put(KEY_CHILD_ID, int.class);
        map.put(KEY_OPTION_ID, int.class);
        map.put(KEY_DATE, Date.class);
        map.put(ChildChoosesOptionColumns.KEY_SENT_TO_SERVER, boolean.class);
        map.put(ChildChoosesOptionColumns.KEY_SERVER_OPTION_ID, String.class);
        map.put(ChildChoosesOptionColumns.KEY_SERVER_BOOK_ID, String.class);
        map.put(ChildChoosesOptionColumns.KEY_SERVER_QUESTION_ID, String.class);

        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The set is empty, so isPrimaryKey returns false for every column, and no column combination
     * is declared as a key here.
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
