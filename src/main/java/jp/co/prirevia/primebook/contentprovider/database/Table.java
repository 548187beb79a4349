package jp.co.prirevia.primebook.contentprovider.database;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A database table: a SqlElement whose columns are typed by their Java class.
 */
public interface Table extends SqlElement {

    /**
     * SQLite column type for each Java class a column map may use. Dates are stored as text in
     * Constants.SQLITE_DATE_FORMAT.
     */
    Map<Class<?>, String> DATABASE_TYPES = Collections.unmodifiableMap(new HashMap<Class<?>, String>() {{
        put(String.class, "TEXT");
        put(int.class, "INTEGER");
        put(long.class, "INTEGER");
        // SQLite has no BOOLEAN or DATE storage class; both declared names give the column NUMERIC
        // affinity.
        put(boolean.class, "BOOLEAN");
        put(Date.class, "DATE");
    }});

    /**
     * Whether the column belongs to the table's unique key.
     */
    boolean isPrimaryKey(String columnName);
}
