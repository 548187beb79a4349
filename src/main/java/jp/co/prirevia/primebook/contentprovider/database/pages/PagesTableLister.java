/*
 * Supplies the three page-related table descriptors as one read-only list. Each call creates new
 * instances, in the order pages, page_files, page_recording_files.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;

public class PagesTableLister implements SqlElementLister {

	@Override
	public List<SqlElement> listSqlElements() {
		return Collections.unmodifiableList(Arrays.<SqlElement>asList(new PageTable(), new PageFilesTable(), new PageRecordingsTable()));
	}

}
