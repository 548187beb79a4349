/*
 * Defines the books_children view. Each bookshelf_contains_book link is joined to its children row
 * and its books row, giving all children columns plus the book's _id renamed book_id.
 */
package jp.co.prirevia.primebook.contentprovider.database.children;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class BookChildView extends AbstractView implements ChildColumns {

    public static final String VIEW_NAME = "books_children";
    public static final String KEY_ID = "_id";
    public static final String KEY_BOOK_ID = "book_id";

    @Override
    protected String getSelectStatement() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The joins are inner on both link columns. A child with no links yields no row, and a
        // child linked to three books yields three rows, one per book_id.
        queryBuilder.setTables(TABLE_NAME + ", " + BookshelfContainsBookTable.TABLE_NAME + ", books");
        queryBuilder.appendWhere(TABLE_NAME + "." + KEY_ID + "=" + BookshelfContainsBookTable.TABLE_NAME + "." + BookshelfContainsBookTable.KEY_CHILD_ID);
        queryBuilder.appendWhere(" AND ");
        queryBuilder.appendWhere("books." + KEY_ID + "=" + BookshelfContainsBookTable.TABLE_NAME + "." + BookshelfContainsBookTable.KEY_BOOK_ID);

        // children.* comes first, so the view's own _id is the child's; the book id appears only
        // as book_id.
        String[] projection = {
                TABLE_NAME + ".*",
                "books." + KEY_ID + " AS " + KEY_BOOK_ID
        };

        return queryBuilder.buildQuery(projection, null, null, null, null, null, null);
    }

    @Override
    protected String getViewName() {
        return VIEW_NAME;
    }

    @Override
    protected boolean isIfNotExists() {
        return false;
    }

    @Override
    protected boolean isTemporary() {
        return false;
    }
}
