/*
 * Stores a child's image as a temporary file tracked in the tempfiles table, keyed by the full
 * request URI held in its url column. Opening the URI for writing creates a new temp file, points
 * the tempfiles row for that URI at it (inserting the row if none exists), and returns a
 * descriptor on the file. Queries are redirected to the tempfiles table with a url condition.
 * Direct inserts, updates and deletes throw, so the row changes only through createFile or the
 * tempfiles table itself.
 */
package jp.co.prirevia.primebook.contentprovider.provider.children;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.tempfile.TempFileTableContentHandler;
import jp.co.prirevia.primebook.service.DownloadUtility;

public class ChildImageContentHandler extends TempFileTableContentHandler {
    private static final String URI = "children/#/image";
    /**
     * Overrides the inherited table name so that base operations act on tempfiles.
     */
    private static final String TABLE_NAME = "tempfiles";
    private static final String TAG = ChildImageContentHandler.class.getSimpleName();

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Create a new temp file for the photo and register it in the tempfiles table.
     */
    @Override
    public ParcelFileDescriptor createFile(Context context, Uri uri, String mode)
            throws FileNotFoundException {
        // Only modes containing w are accepted; a read-only "r" fails with FileNotFoundException
        // before any file or row is made.
        if (!mode.contains("w")) {
            throw new FileNotFoundException();
        }

        String[] whereArgs = { uri.toString() };

        File file = null;
        try {
            // A failure to obtain the temp path is logged and rethrown as FileNotFoundException,
            // the only checked exception this method declares.
            file = new File(DownloadUtility.getNewTempFile(context));
        } catch (IOException e) {
            Log.e(TAG, "cannot get a new temp file...", e);
            throw new FileNotFoundException("cannot create a new file");
        }

        Cursor recordCheck = null;
        Uri savedUri = PrimebookProvider.URI_TEMPFILE_TABLE;
        ContentValues values = new ContentValues();
        try {
            // The row is matched on url equal to the request URI string, so each child image URI
            // keeps one tempfiles row that later writes reuse.
            recordCheck = context.getContentResolver().query(savedUri,
                new String[] { "_data", "_id", }, "url= ?",
                whereArgs, null);
            if (recordCheck.moveToFirst()) {
                values.put("_data", file.getAbsolutePath());
                values.put("download_date",
                    Constants.SQLITE_DATE_FORMAT.format(new Date()));
                // An existing row keeps its url and etag; only _data and download_date move to the
                // new file.
                context.getContentResolver().update(savedUri, values, "url= ?",
                    whereArgs);
            } else {
                values.put("_data", file.getAbsolutePath());
                values.put("etag", "");

                values.put("download_date",
                    Constants.SQLITE_DATE_FORMAT.format(new Date()));
                values.put("url", uri.toString());
                context.getContentResolver().insert(savedUri, values);
            }
        } finally {
            if (recordCheck != null) {
                recordCheck.close();
            }
        }

        // Since the method returned earlier unless mode contains w, the w branch always sets the
        // final flags: "w" and "rw" give CREATE|READ_WRITE, and "rwt" adds TRUNCATE.
        int fileMode = ParcelFileDescriptor.MODE_CREATE;
        if (mode.contains("r"))
            fileMode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_ONLY;
        if (mode.contains("w"))
            fileMode = ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE;
        if (mode.contains("t"))
            fileMode |= ParcelFileDescriptor.MODE_TRUNCATE;

        return ParcelFileDescriptor.open(file, fileMode);
    }

    @Override
    protected String getLimit() {
        // Asks the base query for at most one row, in line with the single row per url that
        // createFile maintains.
        return "1";
    }

    @Override
    public Cursor query(Context context, SQLiteOpenHelper dbHelper, Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        Uri tempFileUri = PrimebookProvider.URI_TEMPFILE_TABLE;

        // 要求URIをURL条件としてクエリ条件に追加
        AtomicReference<String> refWhere = new AtomicReference<String>(selection);
        AtomicReference<String[]> refWhereArgs = new AtomicReference<String[]>(selectionArgs);
        // The request URI itself, for example one ending in children/7/image, becomes a
        // tempfiles.url condition added to the caller's selection, and the query is then sent to
        // the tempfiles table URI in place of the request URI.
        appendSelection(refWhere, refWhereArgs, "tempfiles.url",
            uri.toString());
        return super.query(context, dbHelper, tempFileUri, projection, refWhere.get(), refWhereArgs.get(),
                sortOrder);
    }

    @Override
    public Uri insert(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values) {
        // Inserts, updates and deletes are refused here so callers use the tempfiles table
        // directly.
        throw new UnsupportedOperationException("Please insert a child image into /tempfiles!");
    }

    @Override
    public int update(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Please update a child image into /tempfiles!");
    }

    @Override
    public int delete(Context context, SQLiteOpenHelper dbHelper, Uri uri, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException("Please delete a child image into /tempfiles!");
    }

}
