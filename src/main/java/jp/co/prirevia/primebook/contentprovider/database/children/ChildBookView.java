/*
 * Defines the childrens_books view. Each bookshelf_contains_book link is joined to its children
 * row and to the books_with_state row it names, yielding all books_with_state columns plus the
 * child's _id renamed child_id.
 */
package jp.co.prirevia.primebook.contentprovider.database.children;

import android.database.sqlite.SQLiteQueryBuilder;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class ChildBookView extends AbstractView implements ChildColumns {

    public static final String VIEW_NAME = "childrens_books";
    public static final String KEY_ID = "_id";
    public static final String KEY_CHILD_ID = "child_id";

    @Override
    protected String getSelectStatement() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // books_with_state appears only inside this string, so it must exist in the database
        // whenever this view is queried. Unlinked children and books produce no rows because the
        // joins are inner.
        queryBuilder.setTables(TABLE_NAME + ", " + BookshelfContainsBookTable.TABLE_NAME + ", books_with_state");
        queryBuilder.appendWhere(TABLE_NAME + "." + KEY_ID + "=" + BookshelfContainsBookTable.TABLE_NAME + "." + BookshelfContainsBookTable.KEY_CHILD_ID);
        queryBuilder.appendWhere(" AND ");
        queryBuilder.appendWhere("books_with_state." + KEY_ID + "=" + BookshelfContainsBookTable.TABLE_NAME + "." + BookshelfContainsBookTable.KEY_BOOK_ID);

        String[] projection = {
                "books_with_state.*",
                TABLE_NAME + "." + KEY_ID + " AS " + KEY_CHILD_ID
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
