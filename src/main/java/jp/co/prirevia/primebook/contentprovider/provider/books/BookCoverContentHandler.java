/*
 * Exposes book cover images under books/#/cover by joining books to tempfiles on the cover URL,
 * and lets a caller open a new local file to write a cover into. createFile looks up the book's
 * cover URL and allocates a fresh internal file. It then points the tempfiles row for that URL at
 * the new path, updating the row or inserting one, and only after that opens the descriptor. The
 * table therefore already names the file the caller is about to write. Row inserts, updates and
 * deletes through this URI are refused with UnsupportedOperationException.
 */
package jp.co.prirevia.primebook.contentprovider.provider.books;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.BaseContentHandler;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.DownloadUtility;

public class BookCoverContentHandler extends BaseContentHandler {
    private static final String URI = "books/#/cover";
    private static final String TAG = BookCoverContentHandler.class.getSimpleName();

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        // With the inner join, a book appears only when a tempfiles row has url equal to its
        // cover_image_url, so a book whose cover was never stored gives no rows.
        return "books INNER JOIN tempfiles ON cover_image_url=url";
    }

    private static final SparseArray<String> PATH_SEGMENT_COLUMNS = new SparseArray<>();

    static {
        // Index 1 is the "#" in books/#/cover and is matched against books._id, qualified because
        // the join also brings in tempfiles columns.
        PATH_SEGMENT_COLUMNS.append(1, "books._id");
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
        return "vnd.android.cursor.dir/vnd.prirevia.primebook.books_cover";
    }

    @Override
    public Uri insert(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues initialValues) {
        throw new UnsupportedOperationException("Please insert a bgm into /page_files !");
    }

    @Override
    public int delete(Context context, final SQLiteOpenHelper openHelper, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a bgm into /page_files !");
    }

    @Override
    public int update(Context context, final SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a bgm into /page_files !");
    }

    @Override
    public ParcelFileDescriptor createFile(Context context, Uri uri, String mode) throws FileNotFoundException {
        // Only modes containing "w" are accepted, so a plain "r" fails with FileNotFoundException
        // before any database work.
        if (!mode.contains("w")) {
            throw new FileNotFoundException();
        }
        // For books/7/cover, segment 1 is "7". A non-numeric segment makes parseLong throw
        // NumberFormatException.
        long bookId = Long.parseLong(uri.getPathSegments().get(1));
        String[] projection = new String[1];
        // Only the number of matching rows is needed, to choose between update and insert.
        projection[0] = "count(*) AS counter";
        String url = BookModel.getCoverUrl(context, bookId);
        // An unknown book stops here, before any file is allocated or any tempfiles row is
        // touched.
        if (url == null) {
            throw new IllegalArgumentException("The book with the given id does not exist (id: " + bookId + ")");
        }
        final String[] selectionArgs = {url};
        String selection = "url= ?";
        Uri tempFileUri = PrimebookProvider.URI_TEMPFILE_TABLE;

        ContentValues values = new ContentValues();

        File newLocalFile;
        try {
            // Each call gets a new file. The IOException is rethrown as FileNotFoundException so
            // it fits the method's declared exception.
            newLocalFile = new File(DownloadUtility.getNewInternalFile(context));
        } catch (IOException e) {
            Log.e(TAG, "cannot get a new temp file...", e);
            throw new FileNotFoundException("cannot create a new file");
        }

        // update the temp file record for this cover, or create it if missing
        Cursor cursor = context.getContentResolver().query(tempFileUri, projection, selection, selectionArgs, null);
        // A count(*) query returns exactly one row even when nothing matches, so moveToFirst lands
        // on a row whose counter is 0 in that case.
        cursor.moveToFirst();

        long count = cursor.getLong(cursor.getColumnIndexOrThrow("counter"));
        cursor.close();
        // For an existing row only _data and download_date change, and its url and etag keep their
        // values. A new row is given an empty etag and the cover URL as its key.
        if (count > 0) {
            values.put("_data", newLocalFile.getAbsolutePath());
            values.put("download_date", Constants.SQLITE_DATE_FORMAT.format(new Date()));
            context.getContentResolver().update(tempFileUri, values, "url= ?", selectionArgs);
        } else {
            values.put("_data", newLocalFile.getAbsolutePath());
            values.put("etag", "");
            values.put("download_date", Constants.SQLITE_DATE_FORMAT.format(new Date()));
            values.put("url", url);
            context.getContentResolver().insert(tempFileUri, values);
        }

        // Because "w" was required above, fileMode always ends as read-write plus create. The
        // truncate bit is added only when the mode contains "t".
        int fileMode = ParcelFileDescriptor.MODE_CREATE;
        if (mode.contains("r"))
            fileMode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_ONLY;
        if (mode.contains("w"))
            fileMode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
        // For example, "w" opens with CREATE|READ_WRITE and "rwt" opens with
        // CREATE|READ_WRITE|TRUNCATE.
        return ParcelFileDescriptor.open(newLocalFile, mode.contains("t") ? fileMode | ParcelFileDescriptor.MODE_TRUNCATE : fileMode);
    }

}
