/*
 * Describes the book_has_category link table to AbstractTable, which builds its create statement
 * from the column map and isPrimaryKey. Both columns, book id and category id, are String-typed
 * and in PRIMARY_KEYS, so the statement ends in a UNIQUE constraint over the pair. A book can
 * therefore join many categories, but each pairing only once.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class BookHasCategoryTable extends AbstractTable implements BookHasCategoryColumns {

    /**
     * The column map for the table
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        // HashMap order, not insertion order, decides the column order in the statement.
        final Map<String, Class<?>> map = new HashMap<String, Class<?>>();

        map.put(KEY_BOOK_ID, String.class);
        map.put(KEY_CATEGORY_ID, String.class);

        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The list of unique keys
     */
    private static final Set<String> PRIMARY_KEYS;
    static{
        final Set<String> set = new HashSet<String>();
        set.add(KEY_BOOK_ID);
        set.add(KEY_CATEGORY_ID);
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
