package jp.co.prirevia.primebook.contentprovider.provider.pages;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import jp.co.prirevia.primebook.contentprovider.database.books.LanguagePackColumns;
import jp.co.prirevia.primebook.contentprovider.provider.ContentProviderHandler;

/**
 * The pages of a book without a language, "books/<book id>/pages": one row per page, taken from the
 * book's first language pack that is not the shared one.
 */
public class BookPagesContentHandler extends BooksLanguagesPagesContentHandler {
    /**
     * Only the book id is in the URI; which pack supplies the pages is chosen in query.
     */
    private static final String URI = "books/#/pages";

    /**
     * Every pack, the shared one too, has its own rows in pages, so only one pack is kept.
     */
    private static final String ONE_PACK_SELECTION = LanguagePackColumns.TABLE_NAME + "._id="
            + "(SELECT min(lp._id) FROM " + LanguagePackColumns.TABLE_NAME + " lp"
            + " WHERE lp." + LanguagePackColumns.KEY_BOOK_ID + "=" + LanguagePackColumns.TABLE_NAME + "." + LanguagePackColumns.KEY_BOOK_ID
            + " AND lp." + LanguagePackColumns.KEY_LANGUAGE_ID + "<>?)";

    @Override
    public String getUri() {
        return URI;
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, LanguagePackColumns.TABLE_NAME + "." + LanguagePackColumns.KEY_BOOK_ID);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_pages";
    }

    @Override
    public Cursor query(Context context, final SQLiteOpenHelper openHelper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Added after the caller's selection, so its argument goes after the caller's arguments.
        String onePack = selection == null ? ONE_PACK_SELECTION : "(" + selection + ") AND " + ONE_PACK_SELECTION;
        // Binds the '?' of ONE_PACK_SELECTION, so the shared pack is skipped. Example: selection
        // "a=?" with args {"5"} becomes "(a=?) AND <pack test>" with args {"5", "shared"}.
        String[] onePackArgs = ContentProviderHandler.Utilities.addToSelectionArgs(selectionArgs, "shared");
        // If the book has only the shared pack, min() is NULL, the comparison is never true, and
        // no rows come back.
        return super.query(context, openHelper, uri, projection, onePack, onePackArgs, sortOrder);
    }
}
