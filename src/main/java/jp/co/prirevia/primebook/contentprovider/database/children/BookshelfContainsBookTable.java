/*
 * Describes the bookshelf_contains_book link table to AbstractTable: both columns are typed String
 * and together form the key.
 */
package jp.co.prirevia.primebook.contentprovider.database.children;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class BookshelfContainsBookTable extends AbstractTable implements BookshelfContainsBookColumns {
    /**
     * The map is static and unmodifiable, so code handed it through getColumnMap cannot change the
     * column description.
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        Map<String, Class<?>> map = new HashMap<>();

        map.put(KEY_CHILD_ID, String.class);
        map.put(KEY_BOOK_ID, String.class);

        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Both link columns are key columns, so isPrimaryKey returns true for exactly these two names
     * and false for any other.
     */
    private static final Set<String> PRIMARY_KEYS;
    static {
        Set<String> set = new HashSet<>();
        set.add(KEY_CHILD_ID);
        set.add(KEY_BOOK_ID);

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
