/*
 * Describes the page_recording_files table to AbstractTable with a static map from column name to
 * Java type and a static set of primary-key columns. Both are filled once and wrapped as
 * unmodifiable, so all instances share the same read-only data.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class PageRecordingsTable extends AbstractTable implements PageRecordingsColumns {
	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;

	static {
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		tempMap.put(KEY_PAGE_NUMBER, int.class);
		tempMap.put(KEY_RECORDING_ID, int.class);
		tempMap.put(KEY_PATH, String.class);
		COLUMN_MAP = Collections.unmodifiableMap(tempMap);
		Set<String> tempSet = new HashSet<String>();
		// isPrimaryKey is true only for recording_id and page_number; the _data path column is
		// never part of the key.
		tempSet.add(KEY_RECORDING_ID);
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
	public boolean isPrimaryKey(String key) {
		return PRIMARY_KEYS.contains(key);
	}
}
