/*
 * Describes the pages table to AbstractTable through a shared, unmodifiable map from column name
 * to Java type, built once in the static block. An unmodifiable set of primary-key columns is
 * built the same way and is read by isPrimaryKey.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class PageTable extends AbstractTable implements PageColumns {

	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;

	static {
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		tempMap.put(KEY_LANGUAGE_PACK_ID, int.class);
		tempMap.put(KEY_PAGE_NUMBER, int.class);
		tempMap.put(KEY_SERVER_PAGE_ID, int.class);
		tempMap.put(KEY_SERVER_UPDATED_AT, Date.class);
		tempMap.put(KEY_SUBTITLE, int.class);
		COLUMN_MAP = Collections.unmodifiableMap(tempMap);
		Set<String> tempSet = new HashSet<String>();
		// The key columns are language_pack_id and page_number only. server_page_id,
		// server_updated_at and subtitle are plain columns, so isPrimaryKey returns false for
		// them.
		tempSet.add(KEY_LANGUAGE_PACK_ID);
		tempSet.add(KEY_PAGE_NUMBER);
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

	@Override
	public boolean isPrimaryKey(String key)	{
		return PRIMARY_KEYS.contains(key);
	}

}
