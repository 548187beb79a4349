package jp.co.prirevia.primebook.service.bookreloadschedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import com.exercise.download.DownloadManager;

import java.io.File;
import java.io.IOException;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.contentprovider.database.books.ReloadScheduleColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.DownloadUtility;

/**
 * Works through the book reload schedule: hands the zips that are not queued yet to the download
 * manager, and unpacks the finished ones into the book.
 */
public class BookReloadScheduler {

    private static final String TAG = "PRIMEBOOK " + BookReloadScheduler.class.getSimpleName();

    private final Context mContext;
    private final DownloadManager mDownloadManager;

    public BookReloadScheduler(Context context, DownloadManager downloadManager) {
        mContext = context;
        mDownloadManager = downloadManager;
    }

    /**
     * One pass over the rows that have not failed.
     *
     * @return whether a download of the schedule is still under way
     */
    public boolean update() {
        boolean running = false;
        Cursor rows = mContext.getContentResolver().query(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE,
                new String[]{BaseColumns._ID, ReloadScheduleColumns.KEY_BOOK_ID,
                        ReloadScheduleColumns.KEY_CONTENT, ReloadScheduleColumns.KEY_DOWNLOAD_MANAGER_REFERENCE},
                ReloadScheduleColumns.KEY_FAILED + "=0", null, null);
        while (rows.moveToNext()) {
            Uri row = Uri.withAppendedPath(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE, rows.getString(0));
            String bookId = rows.getString(1);
            long reference = rows.getLong(3);
            // -1 marks a row that has no download yet. It is enqueued and its reference stored,
            // and the row counts as under way so that the next pass polls it.
            if (reference == -1) {
                ContentValues values = new ContentValues();
                values.put(ReloadScheduleColumns.KEY_DOWNLOAD_MANAGER_REFERENCE,
                        mDownloadManager.enqueue(DownloadUtility.initializeRequest(rows.getString(2), mContext)));
                mContext.getContentResolver().update(row, values, null, null);
                running = true;
                continue;
            }
            Cursor download = mDownloadManager.query(new DownloadManager.Query().setFilterById(reference));
            // A reference the manager no longer knows counts as failed.
            int status = download.moveToFirst()
                    ? download.getInt(download.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    : DownloadManager.STATUS_FAILED;
            // The local path is read here, before the download cursor is closed.
            String file = status == DownloadManager.STATUS_SUCCESSFUL
                    ? Uri.parse(download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).getPath()
                    : null;
            download.close();
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                try {
                    // Rows hold the external book id; the unpacking needs the internal one.
                    inflate(new File(file), BookModel.getInternalBookId(mContext, bookId));
                    // The row is deleted only after the unpacking succeeded, so a failed unpack
                    // leaves it for fail() to reset.
                    mContext.getContentResolver().delete(row, null, null);
                    notifyShelf();
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "cannot unpack " + file, e);
                    fail(row, bookId, reference);
                }
                // Whether the unpack succeeded or not, the download is taken off the manager once
                // its file has been read.
                mDownloadManager.remove(reference);
            } else if (status == DownloadManager.STATUS_FAILED) {
                fail(row, bookId, reference);
                mDownloadManager.remove(reference);
            } else {
                running = true;
            }
        }
        rows.close();
        return running;
    }

    /**
     * Marks the book failed; its download is gone, so the row is queued anew once it no longer fails.
     * A row that a restart queued anew meanwhile no longer holds this download, and stays as it is.
     */
    private void fail(Uri row, String bookId, long reference) {
        ContentValues values = new ContentValues();
        values.put(ReloadScheduleColumns.KEY_DOWNLOAD_MANAGER_REFERENCE, -1);
        // The match on the reference resets the row and marks the book only while the row still
        // holds this download. After a restart has set it to -1, the update changes 0 rows.
        if (mContext.getContentResolver().update(row, values, ReloadScheduleColumns.KEY_DOWNLOAD_MANAGER_REFERENCE + "=?",
                new String[]{String.valueOf(reference)}) > 0) {
            BookModel.markBookAsFailed(mContext, BookModel.getInternalBookId(mContext, bookId), true);
            notifyShelf();
        }
    }

    /** The shelf reads a book's state from the schedule, so it loads again when a download ends. */
    private void notifyShelf() {
        // The notification goes to the books URI of the current child, which the shelf reads.
        mContext.getContentResolver().notifyChange(Uri.withAppendedPath(PrimebookProvider.URI_CHILD,
                Preferences.getCurrentChildId(mContext) + "/books"), null);
    }

    /** Maps the zip's info.json into the book, then stores its media under the new pack. */
    private void inflate(File zip, long bookId) throws IOException {
        ZipInflater inflater = new ZipInflaterImpl(mContext);
        int packId;
        // The zip is opened twice, so each inflater call gets its own descriptor starting at the
        // beginning. The first is closed before the media pass.
        try (ParcelFileDescriptor json = ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // The book id is narrowed to int, so internal ids must fit in an int.
            packId = inflater.inflateJson((int) bookId, json);
        }
        try (ParcelFileDescriptor media = ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY)) {
            // The media pass needs the pack id, so it runs only after the JSON pass has created
            // the pack.
            inflater.inflateMedia(media, packId);
        }
    }
}
