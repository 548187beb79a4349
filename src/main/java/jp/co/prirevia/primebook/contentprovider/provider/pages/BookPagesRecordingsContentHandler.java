/*
 * Handles the voice recordings of a page. Queries read page_recording_files joined to recordings,
 * filtered by the book id, page number and recording id taken from the path. The usual insert,
 * delete and update throw, so rows change through the recording-files table handler. createFile is
 * the one write path: for a write mode it makes a new temp file, registers it through the content
 * resolver under the URI's recording id and page number, and returns a read-write descriptor on
 * it.
 */
package jp.co.prirevia.primebook.contentprovider.provider.pages;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.primebook.contentprovider.database.books.BookRecordingsColumns;
import jp.co.prirevia.primebook.contentprovider.database.pages.PageRecordingsColumns;
import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.DownloadUtility;

/**
 * The recorded voice files of a page, "books/<book id>/pages/<page number>/recordings/<recording id>",
 * from page_recording_files joined with recordings. Opening a missing file for writing adds it to
 * page_recording_files; other writes go through /page_recording_files.
 */
public class BookPagesRecordingsContentHandler extends BaseContentHandler {
    private static final String URI = "books/#/pages/#/recordings";
    /**
     * Log tag, used when a temp file cannot be made.
     */
    private static final String TAG = BookPagesRecordingsContentHandler.class.getSimpleName();

    /**
     * The inner join keeps only file rows whose recording exists, and gives queries the
     * recording's book column to filter on.
     */
    private static final String TABLE = PageRecordingsColumns.TABLE_NAME
            + " INNER JOIN " + BookRecordingsColumns.TABLE_NAME + " ON " + BookRecordingsColumns.TABLE_NAME + "._id="
            + PageRecordingsColumns.TABLE_NAME + "." + PageRecordingsColumns.KEY_RECORDING_ID;

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return TABLE;
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // recordings.language_pack holds the book id (see BookRecordingsContentHandler).
        PATH_SEGMENT_COLUMNS.append(1, BookRecordingsColumns.TABLE_NAME + "." + BookRecordingsColumns.KEY_BOOK_ID);
        PATH_SEGMENT_COLUMNS.append(3, PageRecordingsColumns.TABLE_NAME + "." + PageRecordingsColumns.KEY_PAGE_NUMBER);
        // Segment 5 exists only when a recording id follows "recordings", as in
        // "books/7/pages/3/recordings/42"; there it matches page_recording_files.recording_id 42.
        PATH_SEGMENT_COLUMNS.append(5, PageRecordingsColumns.TABLE_NAME + "." + PageRecordingsColumns.KEY_RECORDING_ID);
    }

    @Override
    protected SparseArray<String> getPathSegmentColumns() {
        return PATH_SEGMENT_COLUMNS;
    }

    @Override
    protected String getLimit() {
        return null;
    }

    private static final Map<String, String> QUERY_PARAMETER_COLUMNS = Collections.unmodifiableMap(new HashMap<String, String>());

    @Override
    protected Map<String, String> getQueryParameterColumns() {
        return QUERY_PARAMETER_COLUMNS;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.book_pages_recordings";
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        throw new UnsupportedOperationException("Please insert a recording file into /page_recording_files !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a recording file from /page_recording_files !");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a recording file in /page_recording_files !");
    }

    /**
     * Makes a new file for the recording id and page number of the URI and registers it in
     * page_recording_files. Only modes containing "w" are accepted.
     */
    @Override
    public ParcelFileDescriptor createFile(Context context, Uri uri, String mode) throws FileNotFoundException {
        // Only writing is served: a mode such as "r" throws FileNotFoundException, while "w", "wt"
        // or "rw" go on.
        if (!mode.contains("w")) {
            throw new FileNotFoundException();
        }
        // For "books/7/pages/3/recordings/42", segment 3 is "3" and segment 5 is "42". A URI
        // without a numeric segment 5 makes get or parseLong throw.
        List<String> segments = uri.getPathSegments();

        File file;
        try {
            file = new File(DownloadUtility.getNewTempFile(context));
        } catch (IOException e) {
            Log.e(TAG, "cannot get a new temp file...", e);
            throw new FileNotFoundException("cannot create a new file");
        }

        ContentValues values = new ContentValues();
        // The book id in segment 1 is not stored; the row holds recording 42, page 3 and the new
        // file's absolute path.
        values.put(PageRecordingsColumns.KEY_RECORDING_ID, Long.parseLong(segments.get(5)));
        values.put(PageRecordingsColumns.KEY_PAGE_NUMBER, Integer.parseInt(segments.get(3)));
        values.put(PageRecordingsColumns.KEY_PATH, file.getAbsolutePath());
        // The row is inserted through the content resolver, so whatever the provider does on
        // insert for the recording-files URI applies to it.
        context.getContentResolver().insert(PrimebookProvider.URI_RECORDING_FILES_TABLE, values);

        // "w" is required above, so the file is always opened read-write.
        int fileMode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
        // Example: mode "wt" gives MODE_CREATE | MODE_READ_WRITE | MODE_TRUNCATE, while mode "w"
        // leaves truncate off.
        if (mode.contains("t")) {
            fileMode |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }
}
