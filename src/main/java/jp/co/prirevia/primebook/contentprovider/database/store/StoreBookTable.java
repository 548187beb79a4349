/*
 * Describes the store_books table to AbstractTable. The static block fills a map from each column
 * name to its Java type and a set of primary-key columns, then wraps both as unmodifiable so all
 * instances share one read-only copy. Because HashMap keeps no insertion order, any code that
 * iterates the column map sees the columns in an unspecified order.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class StoreBookTable extends AbstractTable implements StoreBookColumns
{
	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;
	
	static
	{
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		tempMap.put(KEY_BOOK_SERVER_ID, String.class);
		tempMap.put(KEY_NAME, String.class);
		tempMap.put(KEY_SHORT_DESCRIPTION, String.class);
		tempMap.put(KEY_DESCRIPTION, String.class);
		// Age is typed int and is_free boolean; every other column is a String.
		tempMap.put(KEY_RECOMMENDED_AGE, int.class);
		tempMap.put(KEY_COVER_IMAGE_URL, String.class);
		tempMap.put(KEY_VOICE_AUTHOR, String.class);
		tempMap.put(KEY_STORY_AUTHOR, String.class);
		tempMap.put(KEY_PICTURE_AUTHOR, String.class);
		tempMap.put(KEY_BGM_AUTHOR, String.class);
		tempMap.put(KEY_IS_FREE, boolean.class);
		COLUMN_MAP = Collections.unmodifiableMap(tempMap);
		Set<String> tempSet = new HashSet<String>();
		// book_server_id is the only key column, so isPrimaryKey returns false for every
		// descriptive column.
		tempSet.add(KEY_BOOK_SERVER_ID);
		PRIMARY_KEYS = Collections.unmodifiableSet(tempSet);
	}
	
	@Override
	protected Map<String, Class<?>> getColumnMap()
	{
		return COLUMN_MAP;
	}

	@Override
	protected String getTableName()
	{
		return TABLE_NAME;
	}

	public boolean isPrimaryKey(String key)
	{
		return PRIMARY_KEYS.contains(key);
	}
}
