/*
 * Creates page files for a given book, language, page number and type. A new temp file is made, a
 * page_files row pointing at it is inserted through the content resolver, and the file is then
 * opened for the caller. Path parsing relies on the four segment positions mapped below, and the
 * rest of the behaviour is inherited from BookPagesFilesContentHandler.
 */
package jp.co.prirevia.primebook.contentprovider.provider.pages;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.contentprovider.database.pages.BookPageFilesColumns;
import jp.co.prirevia.primebook.contentprovider.database.pages.PageFilesColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.DownloadUtility;

/**
 * BookPagesFilesContentHandler narrowed to one language,
 * "books/<book id>/languages/<language>/pages/<page number>/<type_id>". Opening a missing file for
 * writing adds it to page_files; the language may be "shared" there.
 */
public class BooksLanguagesPagesFilesContentHandler extends BookPagesFilesContentHandler {
    /**
     * Path segments: 0 books, 1 book id, 2 languages, 3 language, 4 pages, 5 page number, 6 type
     * id.
     */
    private static final String URI = "books/#/languages/*/pages/#/*";
    private static final String TAG = BooksLanguagesPagesFilesContentHandler.class.getSimpleName();

    @Override
    public String getUri() {
        return URI;
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        PATH_SEGMENT_COLUMNS.append(1, BookPageFilesColumns.VIEW_NAME + "." + BookPageFilesColumns.KEY_BOOK_ID);
        PATH_SEGMENT_COLUMNS.append(3, BookPageFilesColumns.VIEW_NAME + "." + BookPageFilesColumns.KEY_LANGUAGE_ID);
        PATH_SEGMENT_COLUMNS.append(5, BookPageFilesColumns.VIEW_NAME + "." + BookPageFilesColumns.KEY_PAGE_NUMBER);
        PATH_SEGMENT_COLUMNS.append(6, BookPageFilesColumns.VIEW_NAME + "." + BookPageFilesColumns.KEY_TYPE_ID);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books_languages_pages_files";
    }

    /**
     * Makes a new file and its page_files row in the language pack named by the URI. Only modes
     * containing "w" are accepted; a missing pack throws IllegalArgumentException.
     */
    @Override
    public ParcelFileDescriptor createFile(Context context, Uri uri, String mode) throws FileNotFoundException {
        // A read-only mode such as "r" cannot create a file, so it is reported as a missing file.
        if (!mode.contains("w")) {
            throw new FileNotFoundException();
        }
        List<String> segments = uri.getPathSegments();
        // Long.parseLong throws NumberFormatException when segment 1 is not a number.
        long packId = BookModel.getLanguagePackId(context, Long.parseLong(segments.get(1)), segments.get(3));

        File file;
        try {
            file = new File(DownloadUtility.getNewTempFile(context));
        } catch (IOException e) {
            Log.e(TAG, "cannot get a new temp file...", e);
            throw new FileNotFoundException("cannot create a new file");
        }

        ContentValues values = new ContentValues();
        // For books/12/languages/en/pages/3/a the row gets the pack id for book 12 in "en", page
        // number 3, type id "a", the temp file's absolute path and the current time as its
        // download date.
        values.put(PageFilesColumns.KEY_LANGUAGE_PACK_ID, packId);
        // Integer.parseInt throws NumberFormatException if segment 5 is not a number, before any
        // row is inserted.
        values.put(PageFilesColumns.KEY_PAGE_NUMBER, Integer.parseInt(segments.get(5)));
        values.put(PageFilesColumns.KEY_TYPE_ID, segments.get(6));
        values.put(PageFilesColumns.KEY_PATH, file.getAbsolutePath());
        values.put(PageFilesColumns.KEY_DOWNLOAD_DATE, Constants.SQLITE_DATE_FORMAT.format(new Date()));
        // The row is inserted before the file is opened, so it is already in place if the open
        // below throws FileNotFoundException.
        context.getContentResolver().insert(PrimebookProvider.URI_PAGE_FILES, values);

        // "w" is required above, so the file is always opened read-write.
        int fileMode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
        // A mode such as "wt" or "rwt" also truncates the file; "w" or "rw" opens it without
        // truncating.
        if (mode.contains("t")) {
            fileMode |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }
}
