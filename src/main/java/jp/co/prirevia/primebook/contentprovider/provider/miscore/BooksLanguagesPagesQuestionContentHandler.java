/*
 * Adds a language filter to the book-page question list. It reuses the parent's joined table, its
 * absent limit and its throwing writes, and replaces only the URI pattern, the segment map and the
 * MIME type.
 */
package jp.co.prirevia.primebook.contentprovider.provider.miscore;

import android.net.Uri;
import android.util.SparseArray;

import jp.co.prirevia.primebook.contentprovider.database.books.LanguagePackColumns;
import jp.co.prirevia.primebook.contentprovider.database.pages.PageColumns;

/**
 * BookPagesQuestionContentHandler narrowed to one language,
 * "books/<book id>/languages/<language>/pages/<page number>/question".
 */
public class BooksLanguagesPagesQuestionContentHandler extends BookPagesQuestionContentHandler {
    private static final String URI = "books/#/languages/*/pages/#/question";

    @Override
    public String getUri() {
        return URI;
    }

    /**
     * For "books/7/languages/en/pages/3/question", segment 1 gives book_id 7, segment 3 gives
     * language_id "en" and segment 5 gives page_number 3. This map takes the parent's place
     * through the getter override.
     */
    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, LanguagePackColumns.TABLE_NAME + "." + LanguagePackColumns.KEY_BOOK_ID);
        PATH_SEGMENT_COLUMNS.append(3, LanguagePackColumns.TABLE_NAME + "." + LanguagePackColumns.KEY_LANGUAGE_ID);
        PATH_SEGMENT_COLUMNS.append(5, PageColumns.TABLE_NAME + "." + PageColumns.KEY_PAGE_NUMBER);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books_languages_pages_question";
    }
}
