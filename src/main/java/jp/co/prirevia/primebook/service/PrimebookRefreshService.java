package jp.co.prirevia.primebook.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.exercise.download.DownloadManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.prirevia.primebook.contentprovider.database.books.CoverDownloadScheduleColumns;
import jp.co.prirevia.primebook.contentprovider.database.books.DeleteScheduleColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.bookreloadschedule.BookReloadScheduler;

import org.apache.commons.io.IOUtils;

/**
 * The service that PrimebookRefreshIntent starts: deletes the books of the delete schedule, loads
 * and unpacks the zips of the reload schedule, and takes finished cover downloads into the books'
 * covers. It keeps looking until no download is left under way.
 * The UPLOAD_ANSWERS action names no server and no format anywhere: it is taken like any other.
 */
public class PrimebookRefreshService extends IntentService {

    private static final String TAG = PrimebookRefreshService.class.getSimpleName();
    /** How often downloads under way are looked at, in milliseconds. */
    private static final long POLL_INTERVAL = 500;

    public PrimebookRefreshService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Deletions run once per intent, before any download is looked at, and not inside the poll
        // loop.
        deleteScheduledBooks();
        DownloadManager downloadManager = new DownloadManager(this);
        BookReloadScheduler reloads = new BookReloadScheduler(this, downloadManager);
        // both run on every pass
        try {
            // The loop ends only when neither the reloads nor the covers have a download under
            // way. A row enqueued in this pass counts as under way, so the next pass checks it.
            while (reloads.update() | updateCovers(downloadManager)) {
                // While this loop sleeps, the IntentService holds further intents back. They are
                // handled only once it ends.
                Thread.sleep(POLL_INTERVAL);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the loop is left, so the worker can stop.
            Thread.currentThread().interrupt();
        }
    }

    private void deleteScheduledBooks() {
        Cursor rows = getContentResolver().query(PrimebookProvider.URI_DELETE_SCHEDULE,
                new String[]{BaseColumns._ID, DeleteScheduleColumns.KEY_BOOK_ID}, null, null, null);
        while (rows.moveToNext()) {
            // The book is deleted before its schedule row. If deleteBook throws, the row stays and
            // is tried again by a later intent.
            BookModel.deleteBook(this, rows.getLong(1));
            getContentResolver().delete(Uri.withAppendedPath(PrimebookProvider.URI_DELETE_SCHEDULE, rows.getString(0)), null, null);
        }
        rows.close();
    }

    /**
     * Copies each finished cover download into its book's cover and drops its schedule row, so
     * that a failed one can be asked for again.
     *
     * @return whether a cover download is still under way
     */
    private boolean updateCovers(DownloadManager downloadManager) {
        boolean running = false;
        Cursor rows = getContentResolver().query(PrimebookProvider.URI_COVER_DOWNLOAD_SCHEDULE,
                new String[]{BaseColumns._ID, CoverDownloadScheduleColumns.KEY_BOOK_ID,
                        CoverDownloadScheduleColumns.KEY_DOWNLOAD_ID}, null, null, null);
        while (rows.moveToNext()) {
            long downloadId = rows.getLong(2);
            Cursor download = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            // A download that the manager no longer knows counts as failed, so its row is dropped
            // rather than polled forever.
            int status = download.moveToFirst()
                    ? download.getInt(download.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    : DownloadManager.STATUS_FAILED;
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                Uri cover = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, rows.getLong(1) + "/cover");
                // COLUMN_LOCAL_URI holds a URI; getPath turns it into the file path for the
                // stream.
                String file = Uri.parse(download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = getContentResolver().openOutputStream(cover)) {
                    IOUtils.copy(in, out);
                } catch (IOException e) {
                    // A copy that fails is only logged. The row is still dropped below, because
                    // the status is successful.
                    Log.e(TAG, "cannot store the cover " + cover, e);
                }
            }
            download.close();
            // Any other status (pending, running, paused) keeps the row and keeps the service
            // polling.
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                downloadManager.remove(downloadId);
                getContentResolver().delete(Uri.withAppendedPath(PrimebookProvider.URI_COVER_DOWNLOAD_SCHEDULE, rows.getString(0)), null, null);
            } else {
                running = true;
            }
        }
        rows.close();
        return running;
    }
}
