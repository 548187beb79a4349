/*
 * Yields the SQL statement that creates one database object when executed.
 */
package jp.co.prirevia.primebook.contentprovider.database;

public interface SqlElement {
        String getGeneratingString();

}
