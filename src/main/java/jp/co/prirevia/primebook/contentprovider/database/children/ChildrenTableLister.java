/*
 * Hands out the children schema elements as one read-only list, built fresh on each call. The two
 * tables come before BookChildView and ChildBookView, which select from them.
 */
package jp.co.prirevia.primebook.contentprovider.database.children;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.contentprovider.database.SqlElement;
import jp.co.prirevia.primebook.contentprovider.database.SqlElementLister;

public class ChildrenTableLister implements SqlElementLister {
    @Override
    public List<SqlElement> listSqlElements() {
        return Collections.unmodifiableList(Arrays.asList(
                new ChildTable(),
                new BookshelfContainsBookTable(),
                new BookChildView(),
                new ChildBookView()
        ));
    }
}
