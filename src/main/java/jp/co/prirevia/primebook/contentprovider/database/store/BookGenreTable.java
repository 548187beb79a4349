/*
 * Describes the genres_books table to AbstractTable with a static, unmodifiable column-to-type map
 * and primary-key set. Both columns are long.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class BookGenreTable extends AbstractTable implements BookGenreColumns {

	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;

	static {
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		tempMap.put(KEY_SERVER_BOOK_ID, long.class);
		tempMap.put(KEY_SERVER_GENRE_ID, long.class);
		COLUMN_MAP = Collections.unmodifiableMap(tempMap);
		Set<String> tempSet = new HashSet<String>();
		// Both columns together form the key, so isPrimaryKey returns true for "book" and for
		// "genre" and false for anything else.
		tempSet.add(KEY_SERVER_BOOK_ID);
		tempSet.add(KEY_SERVER_GENRE_ID);
		PRIMARY_KEYS = Collections.unmodifiableSet(tempSet);
	}

	@Override
	protected Map<String, Class<?>> getColumnMap() {
		return COLUMN_MAP;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public boolean isPrimaryKey(String key)	{
		return PRIMARY_KEYS.contains(key);
	}
}
