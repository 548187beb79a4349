/*
 * Describes the tempfiles table to the AbstractTable base by supplying the table name, a map from
 * each column to its Java type, and the primary-key set. The map and set are built once in the
 * static block and wrapped read-only, so every instance shares them.
 */
package jp.co.prirevia.primebook.contentprovider.database.tempfile;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.database.AbstractTable;

public class TempFileTable extends AbstractTable implements TempFileColumns {

	private static final Map<String, Class<?>> COLUMN_MAP;
	private static final Set<String> PRIMARY_KEYS;

	static {
		Map<String, Class<?>> columnMap = new HashMap<>();
		columnMap.put(KEY_FILE_URL, String.class);
		columnMap.put(KEY_FILE_PATH, String.class);
		// The stored date is the only column typed as Date; the other three map to String.
		columnMap.put(KEY_FILE_STORED_DATE, Date.class);
		columnMap.put(KEY_ETAG, String.class);

		COLUMN_MAP = Collections.unmodifiableMap(columnMap);

		Set<String> primaryKeys = new HashSet<>();
		// The URL is the sole primary key, so each source URL has at most one saved-file row.
		primaryKeys.add(KEY_FILE_URL);
		PRIMARY_KEYS = Collections
				.unmodifiableSet(primaryKeys);
	}

	@Override
	protected Map<String, Class<?>> getColumnMap() {
		return COLUMN_MAP;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Only the url column is a key; any other name, null included, gives false.
	 */
	@Override
	public boolean isPrimaryKey(String columnName) {
		return PRIMARY_KEYS.contains(columnName);
	}

}
