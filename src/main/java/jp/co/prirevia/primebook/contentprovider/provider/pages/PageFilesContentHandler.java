package jp.co.prirevia.primebook.contentprovider.provider.pages;

import jp.co.prirevia.primebook.contentprovider.provider.books.BookPagesMediaContentHandler;

/**
 * The page_files table at path "page_files", the same thing as BookPagesMediaContentHandler. Both
 * register that path; the later registration (BookPagesMediaContentHandler) is the one UriMatcher
 * dispatches to, so this class only gives URI_PAGE_FILES its path.
 */
public class PageFilesContentHandler extends BookPagesMediaContentHandler {
}
