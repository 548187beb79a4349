/*
 * Hands ApplicationDBOpenHelper a group of elements whose statements it runs on creation.
 */
package jp.co.prirevia.primebook.contentprovider.database;

import java.util.List;

public interface SqlElementLister {

    List<SqlElement> listSqlElements();
}
