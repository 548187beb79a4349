/*
 * Combines book and language pack names; both parents declare TABLE_NAME, so uses must qualify it.
 */
package jp.co.prirevia.primebook.contentprovider.database.books;

public interface BookLanguagePackColumns extends BookColumns, LanguagePackColumns{

    String VIEW_NAME = "book_language_pack_view";
}
