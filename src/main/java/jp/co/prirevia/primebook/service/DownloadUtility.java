package jp.co.prirevia.primebook.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.exercise.download.DownloadManager;

import java.io.File;
import java.io.IOException;

import jp.co.prirevia.primebook.contentprovider.database.books.ReloadScheduleColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

/**
 * Helpers for downloads and the files they end up in.
 */
public final class DownloadUtility {

    /** Book id for restartDownloads that stands for every book. */
    public static final long ALL = -1;

    /** Folder of the page media and child photos, below the app's files folder. */
    private static final String TEMP_FOLDER = "tempfiles";

    private DownloadUtility() {
    }

    /**
     * Creates a new empty file for page media or a photo. It is kept until it is deleted: the
     * database rows point to it.
     *
     * @return the absolute path of the file
     */
    public static String getNewTempFile(Context context) throws IOException {
        File folder = new File(context.getFilesDir(), TEMP_FOLDER);
        // The isDirectory check comes first because mkdirs returns false for a folder that already
        // exists. A plain file with this name still fails here.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create the folder " + folder);
        }
        // createTempFile picks an unused name starting with "media" (a null suffix gives ".tmp")
        // and creates the file empty.
        return File.createTempFile("media", null, folder).getAbsolutePath();
    }

    /**
     * Creates a new empty file in the app's files folder, e.g. for a book cover.
     *
     * @return the absolute path of the file
     */
    public static String getNewInternalFile(Context context) throws IOException {
        // Same as getNewTempFile, but placed directly in the files folder.
        return File.createTempFile("file", null, context.getFilesDir()).getAbsolutePath();
    }

    /**
     * Builds a download request for the url.
     * The allowed networks (Preferences.useMobile / useWifi) cannot be set here: the Request of
     * com.exercise.download has no setter for them.
     */
    public static DownloadManager.Request initializeRequest(String url, Context context) {
        return new DownloadManager.Request(Uri.parse(url));
    }

    /**
     * Returns whether the device has a mobile data network available.
     */
    public static boolean isMobileNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo returns null on a device without a mobile network type.
        return info != null && info.isAvailable();
    }

    /**
     * Queues the unfinished downloads of the book (internal id, or ALL for every book) again,
     * failed or running, and starts the refresh service, which hands them to the download manager.
     * A running download is taken off the download manager once its row is queued anew, so that a
     * refresh pass that still holds the row's old download finds the row changed and leaves it.
     */
    public static void restartDownloads(Context context, long bookId) {
        String selection = null;
        String[] selectionArgs = null;
        // For ALL no selection is set, so the query, the update and the removal cover every row.
        if (bookId != ALL) {
            selection = ReloadScheduleColumns.KEY_BOOK_ID + "=?";
            // Schedule rows hold the external book id, so the internal id is mapped first.
            selectionArgs = new String[]{BookModel.getExternalBookId(context, bookId)};
        }
        DownloadManager downloadManager = new DownloadManager(context);
        Cursor rows = context.getContentResolver().query(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE,
                new String[]{ReloadScheduleColumns.KEY_DOWNLOAD_MANAGER_REFERENCE}, selection, selectionArgs, null);
        // The references are read before the update, because the update overwrites them with -1.
        long[] references = new long[rows.getCount()];
        while (rows.moveToNext()) {
            references[rows.getPosition()] = rows.getLong(0);
        }
        rows.close();
        ContentValues values = new ContentValues();
        values.put(ReloadScheduleColumns.KEY_FAILED, false);
        // -1 is the mark that BookReloadScheduler.update takes as "not queued yet" and enqueues
        // again.
        values.put(ReloadScheduleColumns.KEY_DOWNLOAD_MANAGER_REFERENCE, -1);
        context.getContentResolver().update(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE,
                values, selection, selectionArgs);
        // The removal comes after the update: from then on a pass holding an old reference finds
        // the row changed, and its fail() matches no row.
        downloadManager.remove(references);
        // The service enqueues the rows that now hold -1.
        context.startService(new PrimebookRefreshIntent());
    }
}
