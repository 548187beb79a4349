/*
 * Supplies BookPageFilesView as a single-element read-only list, separate from the table lister. A
 * new view object is created on every call.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;

public class PagesViewLister implements SqlElementLister {
	@Override
	public List<SqlElement> listSqlElements() {
		return Collections.unmodifiableList(Arrays.<SqlElement>asList(new BookPageFilesView()));
	}
}
