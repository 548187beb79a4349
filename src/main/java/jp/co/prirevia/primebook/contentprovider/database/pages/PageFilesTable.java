/*
 * Describes the page_files table to AbstractTable through two fixed structures: a map from column
 * name to Java type, and the set of primary-key columns. Both are built once in the static block
 * and wrapped as unmodifiable. Every instance therefore shares them, and callers of getColumnMap
 * cannot change them.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class PageFilesTable extends AbstractTable implements PageFilesColumns {

	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;

	static {
		Map<String, Class<?>> tempMap = new HashMap<String, Class<?>>();
		tempMap.put(KEY_DOWNLOAD_DATE, Date.class);
		tempMap.put(KEY_PAGE_NUMBER, int.class);
		tempMap.put(KEY_LANGUAGE_PACK_ID, int.class);
		tempMap.put(KEY_PATH, String.class);
		tempMap.put(KEY_TYPE_ID, String.class);
		COLUMN_MAP = Collections.unmodifiableMap(tempMap);
		Set<String> tempSet = new HashSet<String>();
		// The key is the triple of pack id, page number and type_id. These are the same columns
		// BookPageFilesView compares when it decides whether a pack's own file overrides a shared
		// one.
		tempSet.add(KEY_LANGUAGE_PACK_ID);
		tempSet.add(KEY_PAGE_NUMBER);
		tempSet.add(KEY_TYPE_ID);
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
