/*
 * Lists the books-area tables and views for ApplicationDBOpenHelper, whose onCreate runs their
 * statements in this order. The tables come before the three views that select from them. Each
 * call builds fresh instances in an unmodifiable list.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;

public class BookTableLister implements SqlElementLister {

    @Override
    public List<SqlElement> listSqlElements() {
        return Collections.unmodifiableList(Arrays.asList(new SqlElement[]{
                new BookTable(),
                new BookRecordingsTable(),
                new CoverDownloadScheduleTable(),
                new DeleteScheduleTable(),
                new BookHasCategoryTable(),
                new ReloadScheduleTable(),
                new LanguagePackTable(),
                new BookLanguagePackView(),
                new BookWithStateView(),
                new LanguagePackWithStateView()
        }));
    }
}
