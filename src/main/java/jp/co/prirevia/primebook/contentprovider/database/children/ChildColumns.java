/*
 * Names the children table and its columns; the trailing comments give each column's stored type.
 */
package jp.co.prirevia.primebook.contentprovider.database.children;

public interface ChildColumns {
    public final static String TABLE_NAME = "children";

    public final static String KEY_NAME = "name"; //TEXT
    public final static String KEY_BIRTHDAY = "birthday"; // Date
    public final static String KEY_IS_FEMALE = "female"; // BOOLEAN
}
