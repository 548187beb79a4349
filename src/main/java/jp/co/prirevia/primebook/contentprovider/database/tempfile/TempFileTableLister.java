/*
 * Reports the tempfiles table as the single SQL element of this group, so whatever walks the
 * listers builds that table with the others.
 */
package jp.co.prirevia.primebook.contentprovider.database.tempfile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;

public class TempFileTableLister implements SqlElementLister {

	@Override
	public List<SqlElement> listSqlElements() {
		// Each call builds a new TempFileTable and returns it in a list that cannot be changed.
		return Collections.unmodifiableList(Arrays
				.asList(new SqlElement[] { new TempFileTable() }));
	}

}
