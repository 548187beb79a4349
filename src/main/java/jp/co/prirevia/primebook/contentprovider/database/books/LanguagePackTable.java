/*
 * Describes the language_pack table to AbstractTable: one row per book and language, with title,
 * description, credits, recommended age, page count and server update date. book_id and
 * language_id are the only PRIMARY_KEYS, giving UNIQUE (book_id, language_id), so a book holds at
 * most one pack per language. Every mapped column is NOT NULL, so an insert must supply all eleven
 * values, including credits that are unknown.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class LanguagePackTable extends AbstractTable implements LanguagePackColumns{

    /**
     * The column map for the table
     */
    private static final Map<String, Class<?>> COLUMN_MAP;
    static {
        final Map<String, Class<?>> map = new HashMap<String, Class<?>>();

        // The views compare this column with books._id to join packs to their books.
        map.put(KEY_BOOK_ID, String.class);
        map.put(KEY_LANGUAGE_ID, String.class);
        map.put(KEY_BGM_AUTHOR, String.class);
        map.put(KEY_BOOK_TITLE, String.class);
        map.put(KEY_DESCRIPTION, String.class);
        map.put(KEY_PICTURE_AUTHOR, String.class);
        map.put(KEY_RECOMMANDED_AGE_RANGE, int.class);
        map.put(KEY_STORY_AUTHOR, String.class);
        map.put(KEY_UPDATED_AT_SERVER, Date.class);
        map.put(KEY_VOICE_AUTHOR, String.class);
        map.put(KEY_PAGE_AMOUNT, int.class);

        COLUMN_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * The list of unique keys
     */
    private static final Set<String> PRIMARY_KEYS;
    static{
        final Set<String> set = new HashSet<String>();
        set.add(KEY_BOOK_ID);
        set.add(KEY_LANGUAGE_ID);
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
