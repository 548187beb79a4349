/*
 * Gathers the book, language-pack and page-file column constants into one type, and names the view
 * that joins those three tables.
 */
package jp.co.prirevia.primebook.contentprovider.database.pages;

import jp.co.prirevia.primebook.contentprovider.database.books.BookColumns;
import jp.co.prirevia.primebook.contentprovider.database.books.LanguagePackColumns;

public interface BookPageFilesColumns extends BookColumns, LanguagePackColumns, PageFilesColumns {
	public static final String VIEW_NAME = "book_page_files_view";	
}
