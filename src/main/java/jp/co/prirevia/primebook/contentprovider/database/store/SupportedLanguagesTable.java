/*
 * Describes the store_supported_langs table to AbstractTable with a static, unmodifiable map:
 * book_id as long, and language_code and voice_author as String.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class SupportedLanguagesTable extends AbstractTable implements SupportedLanguagesColumns {

	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;

	static {
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		tempMap.put(KEY_INTERNAL_BOOK_ID, long.class);
		tempMap.put(KEY_LANGUAGE_CODE, String.class);
		tempMap.put(KEY_VOICE_AUTHOR, String.class);
		COLUMN_MAP = Collections.unmodifiableMap(tempMap);
		// No column is added to the key set, so isPrimaryKey returns false for all three columns,
		// and duplicate book and language pairs are not marked as a key here.
		Set<String> tempSet = new HashSet<String>();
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
