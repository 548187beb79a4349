/*
 * Periodically refreshes download progress and status text on the visible rows of a book list.
 * Each run, on the timer's thread, rebuilds mStatusArray from the book table. For books not yet
 * downloaded, it also reads the download manager records tied to them. It then asks the handler's
 * thread whether any row is flagged invalid. If so, or if the statuses, the first visible position
 * or the child count changed, it posts a repaint of every visible row. mStatusArray is written on
 * the timer's thread and read on the handler's thread, and each row view must carry a
 * BookStatusHolder as its tag.
 */
package jp.co.prirevia.primebook.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.exercise.download.DownloadManager;
import com.exercise.download.DownloadManager.Query;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class StatusUpdateTask extends TimerTask {
    /**
     * Per-row view state kept as a view tag. invalid starts true so a freshly bound row forces a
     * repaint on the next run, and the repaint clears it; bookId is matched against the _ID keys
     * of mStatusArray.
     */
    public static class BookStatusHolder {
        public long bookId;
        public ProgressBar downloadProgressBar;
        public TextView progressStatusTextView;
        public boolean invalid = true;
    }
    final AbsListView mListView;
    final Context mContext;
    private final Handler mHandler;
    private final DownloadManager mDownloadManager;
    /**
     * Each of these tables maps a code to a string resource or rank; SparseIntArray.get yields 0
     * for a key it lacks.
     */
    private static final SparseIntArray PAUSED_REASONS = new SparseIntArray();
    private static final SparseIntArray FAILED_REASONS = new SparseIntArray();
    private static final SparseIntArray STATUS_STRINGS = new SparseIntArray();
    /**
     * Lower rank wins when several downloads belong to one book: a failed download's text is shown
     * before a running one's, and successful ones come last.
     */
    private static final SparseIntArray STATUS_RANKING = new SparseIntArray();
    /**
     * Maps a book _ID to a pair of display state and, for downloading or failed books, a pair of
     * percent and message.
     */
    final Map<Long, Pair<Integer, Pair<Integer, String>>> mStatusArray =
            new HashMap<Long, Pair<Integer, Pair<Integer, String>>>();
    /**
     * Scroll position and child count seen at the last repaint, compared on the timer's thread to
     * notice that different rows are now on screen; -1 forces the first repaint.
     */
    int mOldFirstPosition = -1;
    int mOldChildCount = -1;

    static {
        PAUSED_REASONS.put(3, R.string.download_queued_for_wifi);
        PAUSED_REASONS.put(4, R.string.download_waiting_for_network);
        PAUSED_REASONS.put(2, R.string.download_waiting_for_wifi);
        PAUSED_REASONS.put(1, R.string.download_waiting_for_retry);

        FAILED_REASONS.put(1008, R.string.download_cant_read);
        FAILED_REASONS.put(1007, R.string.download_cant_write);
        FAILED_REASONS.put(1009, R.string.download_file_already_exists);
        FAILED_REASONS.put(1001, R.string.download_file_format_error);
        FAILED_REASONS.put(1004, R.string.download_network_error);
        FAILED_REASONS.put(1006, R.string.download_no_external_storage);
        FAILED_REASONS.put(1005, R.string.download_too_many_redirects);
        FAILED_REASONS.put(1002, R.string.download_server_error);
        FAILED_REASONS.put(1000, R.string.download_unsupported_type);

        STATUS_STRINGS.put(DownloadManager.STATUS_FAILED, R.string.download_failed);
        STATUS_STRINGS.put(DownloadManager.STATUS_PAUSED, R.string.download_paused);
        STATUS_STRINGS.put(DownloadManager.STATUS_PENDING, R.string.download_pending);
        STATUS_STRINGS.put(DownloadManager.STATUS_RUNNING, R.string.download_running);
        STATUS_STRINGS.put(DownloadManager.STATUS_SUCCESSFUL, R.string.download_successful);

        STATUS_RANKING.put(DownloadManager.STATUS_FAILED, 1);
        STATUS_RANKING.put(DownloadManager.STATUS_RUNNING, 2);
        STATUS_RANKING.put(DownloadManager.STATUS_PAUSED, 3);
        STATUS_RANKING.put(DownloadManager.STATUS_PENDING, 4);
        STATUS_RANKING.put(DownloadManager.STATUS_SUCCESSFUL, 5);
    }

    public StatusUpdateTask(Context context, AbsListView listView, Handler handler) {
        mListView = listView;
        mContext = context;
        mHandler = handler;
        mDownloadManager = new DownloadManager(context);
    }

    /**
     * Sums bytes across every download record scheduled for the given server book id and picks the
     * status text of the lowest-ranked download. Example: downloads at 100 of 400 and 50 of 400
     * bytes give 150/800 = 18.75, truncated to 18 percent. With no records, or none the download
     * manager still knows, it returns 0 and an empty message.
     */
    private Pair<Integer, String> getProgressAndMessageForBook(String bookID) {
        long totalBytesSoFar = 0;
        long totalBytes = 0;
        // Keyed by rank, so firstEntry holds the lowest rank; two downloads with the same status
        // keep the text of the later one.
        TreeMap<Integer, String> statusRanking = new TreeMap<Integer, String>();
        Cursor relevantBooks = mContext.getContentResolver().query(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE,
                                                                   new String[] {"download_manager_reference"},
                                                                   "book_id=?",
                                                                   new String[] {bookID}, null);
        int downloadManagerColId =
                relevantBooks.getColumnIndexOrThrow("download_manager_reference");
        while (relevantBooks.moveToNext()) {
            long downloadId = relevantBooks.getLong(downloadManagerColId);
            Query query = new Query();
            query.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(query);

            int bytesSoFarCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalSizeCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int statusCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int reasonCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
            // A reference with no download manager row adds nothing to the totals or the ranking.
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(statusCol);
                String reason = cursor.getString(reasonCol);
                String statusText = mContext.getString(STATUS_STRINGS.get(status));
                if (status == DownloadManager.STATUS_PAUSED) {
                    int pausedReason = Integer.parseInt(reason);
                    // When mobile data is not allowed, the network wait is looked up under the key
                    // one above it in PAUSED_REASONS, which holds the queued-for-wifi text.
                    if (pausedReason == DownloadManager.PAUSED_WAITING_FOR_NETWORK
                            && !Preferences.useMobile(mContext)) {
                        pausedReason++;//queued for wifi
                    }
                    statusText += mContext.getString(PAUSED_REASONS.get(pausedReason));
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int errorCode;
                    try {
                        // Any reason that is not a number, or a number with no text of its own
                        // (such as an HTTP status code), is appended as raw text instead.
                        errorCode = Integer.parseInt(reason);
                        statusText += FAILED_REASONS.indexOfKey(errorCode) < 0 ? reason
                                : mContext.getString(FAILED_REASONS.get(errorCode));
                    } catch (NumberFormatException e) {
                        statusText += reason;
                    }
                }
                long bytesSoFar = cursor.getLong(bytesSoFarCol);
                long totalSize = cursor.getLong(totalSizeCol);
                totalBytesSoFar += bytesSoFar;
                totalBytes += totalSize;

                statusRanking.put(getRanking(status), statusText);
            }
            cursor.close();
        }
        relevantBooks.close();

        // The clamp keeps the bar between 0 and 100 whatever sizes the download manager reports.
        int percent = totalBytes == 0 ? 0 : (int) ((totalBytesSoFar) / ((double) totalBytes) * 100);
        percent = Math.max(Math.min(percent, 100), 0);
        String msg = statusRanking.isEmpty() ? "" : statusRanking.firstEntry().getValue();
        return new Pair<Integer, String>(percent, msg);
    }

    private int getRanking(int status) {
        return STATUS_RANKING.get(status);
    }

    /**
     * Display states stored as the first element of each mStatusArray value; only DOWNLOADING and
     * FAILED carry progress.
     */
    private static final int STATE_BROKEN = 0;
    private static final int STATE_DOWNLOADED = 1;
    private static final int STATE_DOWNLOADING = 2;
    private static final int STATE_FAILED = 3;
    // bookState 5 means downloaded, 4 means downloading
    private Pair<Integer, Pair<Integer, String>> getStatusForBook(String bookID, int bookState, boolean broken) {
        Pair<Integer, Pair<Integer, String>> result;
        if (broken) {
            result = new Pair<Integer, Pair<Integer, String>>(STATE_BROKEN, null);
        } else if (bookState == BookWithStateColumns.STATE_DOWNLOADED) {
            result = new Pair<Integer, Pair<Integer, String>>(STATE_DOWNLOADED, new Pair<Integer, String>(100,
                                                                                                          "Downloaded"));
        } else {
            result =
                    new Pair<Integer, Pair<Integer, String>>(bookState == BookWithStateColumns.STATE_DOWNLOADING ? STATE_DOWNLOADING
                                                                     : STATE_FAILED,
                                                             getProgressAndMessageForBook(bookID));
        }
        return result;
    }

    /**
     * Reports whether any visible row's holder is flagged invalid. The views are read on the
     * handler's thread, so the check is posted there and this thread waits on the task's monitor.
     * wait releases that monitor so the posted code can enter its synchronized block and notify.
     * This must run off the handler's thread, since that thread has to be free to run the check.
     */
    private synchronized boolean isInvalid() {
        // Carries the answer across threads; the loop stops at the first invalid row.
        final AtomicBoolean result = new AtomicBoolean(false);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatusUpdateTask.this) {
                    for (int i = 0; i < mListView.getChildCount() && !result.get(); i++) {
                        BookStatusHolder tag = ((BookStatusHolder) mListView.getChildAt(i).getTag());
                        if (tag.invalid) {
                            result.set(true);
                        }
                    }
                    StatusUpdateTask.this.notify();
                }
            }
        });
        try {
            wait();
        } catch (InterruptedException e) {
            assert false;
        }
        return result.get();
    }

    @Override
    public void run() {
        // Rebuilding first means the posted repaint reads the fresh map.
        boolean changed = updateStatusArray();

        // Repaints when a row was rebound, any book's status changed, or scrolling brought other
        // rows into view.
        if (isInvalid() || changed || mOldFirstPosition != mListView.getFirstVisiblePosition()
                || mOldChildCount != mListView.getChildCount()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Records what is on screen now so the next run can tell whether the list
                    // scrolled.
                    mOldFirstPosition = mListView.getFirstVisiblePosition();
                    mOldChildCount = mListView.getChildCount();
                    for (int i = 0; i < mListView.getChildCount(); i++) {
                        BookStatusHolder holder = ((BookStatusHolder) mListView.getChildAt(i).getTag());
                        long bookId = holder.bookId;
                        // Cleared even for rows with no entry, so they are not flagged again until
                        // rebound.
                        holder.invalid = false;
                        Pair<Integer, Pair<Integer, String>> status = mStatusArray.get(bookId);
                        if (status == null) {
                            continue;
                        }
                        int state = status.first;
                        if (state == STATE_DOWNLOADING || state == STATE_FAILED) {
                            int progress = status.second.first;
                            String message = status.second.second;
                            holder.downloadProgressBar.setVisibility(ProgressBar.VISIBLE);
                            holder.downloadProgressBar.setProgress(progress);
                            // An empty message means no download status was found. A failed book
                            // then shows the long failure text, while a downloading one hides the
                            // text. The status text view is optional in the row layout.
                            if (holder.progressStatusTextView != null && !message.isEmpty()) {
                                holder.progressStatusTextView.setVisibility(View.VISIBLE);
                                holder.progressStatusTextView.setText(message);
                            } else if (holder.progressStatusTextView != null) {
                                if (state == STATE_FAILED) {
                                    holder.progressStatusTextView.setVisibility(View.VISIBLE);
                                    holder.progressStatusTextView.setText(mContext.getString(R.string.download_failed_long));
                                } else {
                                    holder.progressStatusTextView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // Broken and downloaded books hide both progress views.
                            if (holder.progressStatusTextView != null) {
                                holder.progressStatusTextView.setVisibility(View.GONE);
                            }
                            holder.downloadProgressBar.setVisibility(ProgressBar.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Replaces mStatusArray with one entry per row of the book table and reports whether anything
     * differs from the previous contents. Pair equality compares its elements, so a change of
     * state, percent or message, or an added or removed book, counts as changed.
     */
    public boolean updateStatusArray() {
        // Copied before clearing, since the map is refilled in place.
        Map<Long, Pair<Integer, Pair<Integer, String>>> oldArray =
                new HashMap<Long, Pair<Integer, Pair<Integer, String>>>(mStatusArray);
        mStatusArray.clear();
        Cursor books = mContext.getContentResolver().query(PrimebookProvider.URI_BOOK_TABLE,
                                                           new String[] {"state",
                                                                         "book_server_id",
                                                                         "broken",
                                                                         BaseColumns._ID},
                                                           null, null, null);
        int bookIdCol = books.getColumnIndexOrThrow(BaseColumns._ID);
        int bookStateCol = books.getColumnIndexOrThrow("state");
        int bookBrokenCol = books.getColumnIndexOrThrow("broken");
        int bookServerIdCol = books.getColumnIndexOrThrow("book_server_id");
        while (books.moveToNext()) {
            // Only a value of 1 marks a book as broken.
            boolean broken = books.getInt(bookBrokenCol) == 1;
            int bookState = books.getInt(bookStateCol);
            long bookId = books.getLong(bookIdCol);
            String bookServerId = books.getString(bookServerIdCol);
            mStatusArray.put(bookId, getStatusForBook(bookServerId, bookState, broken));
        }
        books.close();
        return oldArray.equals(mStatusArray) ? false : true;
    }
}
