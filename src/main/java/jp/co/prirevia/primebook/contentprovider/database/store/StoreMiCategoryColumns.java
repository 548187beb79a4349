/*
 * Column names of store_mi_categories, a table that links an internal book id to a mi_category
 * string.
 */
package jp.co.prirevia.primebook.contentprovider.database.store;

public interface StoreMiCategoryColumns {
	public static final String TABLE_NAME = "store_mi_categories";
	public static final String KEY_INTERNAL_BOOK_ID = "internal_book_id";
	public static final String KEY_MI_CATEGORY = "mi_category";
}
