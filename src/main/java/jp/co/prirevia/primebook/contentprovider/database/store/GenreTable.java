/*
 * Describes the store_genres table to AbstractTable with a static, unmodifiable map from column
 * name to Java type and a set of primary-key columns, both built once and shared by all instances.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class GenreTable extends AbstractTable implements GenreColumns {
	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;

	static {
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		tempMap.put(KEY_SERVER_GENRE_ID, String.class);
		tempMap.put(KEY_NAME, String.class);
		COLUMN_MAP = Collections.unmodifiableMap(tempMap);
		Set<String> tempSet = new HashSet<String>();
		// Only server_genre_id is a key. It is typed String here, while genres_books holds its
		// genre column as long.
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
