/*
 * Defines a SQL view that lists the page files each non-shared language pack should use: the
 * pack's own files, plus any file from the same book's 'shared' pack that the pack does not
 * override. getSelectStatement builds the SELECT over books, language_pack and page_files and
 * filters it with two correlated subqueries from the private helpers. Those subqueries are pasted
 * in as SQL text and refer to the outer query's language_pack and page_files rows by bare table
 * name, so they are only valid inside that statement. The remaining overrides supply the view name
 * and two flags to AbstractView.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import jp.co.prirevia.primebook.contentprovider.database.AbstractView;

public class BookPageFilesView extends AbstractView implements BookPageFilesColumns {
	/**
	 * Correlated subquery that yields a row only when the outer page file belongs to the 'shared'
	 * pack of the outer language pack's book. The alias language_pack_2 keeps its columns apart
	 * from the outer language_pack, which the conditions still reference.
	 */
	private String getLanguagePackRelatedToSameBookQuery()	{
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("language_pack" + " " + "language_pack_2");
		queryBuilder.appendWhere("language_pack_2._id=" + PageFilesTable.TABLE_NAME + "." + PageFilesTable.KEY_LANGUAGE_PACK_ID);
		// appendWhere joins chunks verbatim, so each AND has to be appended as its own chunk with
		// spaces around it.
		queryBuilder.appendWhere(" AND ");
		queryBuilder.appendWhere("language_pack_2." + "language_id" + "='shared'");
		queryBuilder.appendWhere(" AND ");
		final String bookIdColumnName = "book_id";
		queryBuilder.appendWhere("language_pack_2." + bookIdColumnName  + "=" + "language_pack"  + "." + bookIdColumnName);
		// With a null projection the builder emits SELECT *, which is enough inside EXISTS because
		// only whether a row exists matters.
		return queryBuilder.buildQuery(null, null, null, null, null, null, null);
	}
	
	/**
	 * Subquery that finds another page file for the same page number and type_id, held by the
	 * outer language_pack row itself.
	 */
	private String getNoLanguageRelatedExistsQuery() {
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(PageFilesTable.TABLE_NAME + " " + "page_files_2" + ", " +
							 "language_pack" + " " + "language_pack_2");
		// Keeps the outer page file from counting as a match for itself.
		queryBuilder.appendWhere("page_files_2._id<>" + PageFilesTable.TABLE_NAME  + "._id");
		queryBuilder.appendWhere(" AND ");
		queryBuilder.appendWhere("language_pack_2._id=" + "language_pack" + "._id");
		queryBuilder.appendWhere(" AND ");
		queryBuilder.appendWhere("page_files_2." + PageFilesTable.KEY_LANGUAGE_PACK_ID + "=language_pack_2._id");
		queryBuilder.appendWhere(" AND ");
		queryBuilder.appendWhere("language_pack_2." + "book_id" + "=" + "language_pack" + "." + "book_id");
		queryBuilder.appendWhere(" AND ");
		queryBuilder.appendWhere("page_files_2." + PageFilesTable.KEY_PAGE_NUMBER + "=" + PageFilesTable.TABLE_NAME + "." + PageFilesTable.KEY_PAGE_NUMBER);
		queryBuilder.appendWhere(" AND ");
		queryBuilder.appendWhere("page_files_2." + PageFilesTable.KEY_TYPE_ID + "=" + PageFilesTable.TABLE_NAME + "." + PageFilesTable.KEY_TYPE_ID);
		return queryBuilder.buildQuery(null, null, null, null, null, null, null);
	}

	/**
	 * A file is listed for a pack either because it belongs to that pack, or because it sits in
	 * the book's 'shared' pack and the pack has no file of its own for that page and type.
	 */
	@Override
	protected String getSelectStatement() {
		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Listing three tables without JOIN gives a cross join, and the WHERE text below does all
		// the matching.
		queryBuilder.setTables("books" + ", " +
		                       "language_pack" + ", " +
				               PageFilesTable.TABLE_NAME);
		queryBuilder.appendWhere("books" + "." + BaseColumns._ID + "=" +
		                         "language_pack" + "." + "book_id");
		queryBuilder.appendWhere(" AND ");
		// Rows for shared packs are dropped here, so their files appear only attached to the other
		// packs of the same book.
		queryBuilder.appendWhere("language_pack" + "." + "language_id" + "<>'shared'");
		queryBuilder.appendWhere(" AND ");
		// This '(' and the '))' at the end group the OR. The builder also puts its own parentheses
		// around all appended WHERE text.
		queryBuilder.appendWhere("(");
		// First branch: the file belongs directly to this pack.
		queryBuilder.appendWhere("language_pack" + "." + BaseColumns._ID + "=" + PageFilesTable.TABLE_NAME + "." + PageFilesTable.KEY_LANGUAGE_PACK_ID);
		queryBuilder.appendWhere(" OR ");
		queryBuilder.appendWhere("(");
		queryBuilder.appendWhere("language_pack" + "." + "language_id" + "<>'shared'");
		queryBuilder.appendWhere(" AND ");
		// Second branch: the file comes from this book's shared pack, and this pack has no file of
		// its own with the same page number and type_id. Example: English pack 5 of book 1 has its
		// own art for page 3, so the view keeps that row and drops the shared art for page 3. The
		// shared voice for page 3 still appears if pack 5 has no voice file for that page.
		queryBuilder.appendWhere("EXISTS(" + getLanguagePackRelatedToSameBookQuery() + ") ");
		queryBuilder.appendWhere(" AND ");
		queryBuilder.appendWhere("NOT EXISTS (" + getNoLanguageRelatedExistsQuery() + ")");
		queryBuilder.appendWhere("))");
		// Null arguments leave out the projection, grouping, ordering and limit, so the view
		// exposes every column of all three tables.
		return queryBuilder.buildQuery(null, null, null, null, null, null, null);
	}

	@Override
	protected boolean isTemporary() {
		return false;
	}

	@Override
	protected boolean isIfNotExists() {
		return false;
	}

	@Override
	protected String getViewName() {
		// Returns the same constant as BookPageFilesColumns.VIEW_NAME, so queries written against
		// that constant reach this view.
		return VIEW_NAME;
	}

}
