// Stand-in for an outside download library: downloads a Request's URL over HTTP on a worker
// thread into a file and reports progress through query(), modelled on Android's DownloadManager.
// Store URLs are fetched from the address set for the store (standin.StoreAddress).
package com.exercise.download;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import standin.StoreAddress;

public class DownloadManager {
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REASON = "reason";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytes_so_far";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "total_size";
    public static final String COLUMN_LOCAL_URI = "local_uri";

    public static final int STATUS_PENDING = 1;
    public static final int STATUS_RUNNING = 2;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_SUCCESSFUL = 8;
    public static final int STATUS_FAILED = 16;

    public static final int PAUSED_WAITING_FOR_NETWORK = 2;

    public static final int ERROR_UNKNOWN = 1000;
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;

    private static final String TAG = "DownloadManager";
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_STATUS, COLUMN_REASON,
            COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES, COLUMN_LOCAL_URI};
    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final Map<Long, Download> sDownloads = new ConcurrentHashMap<>();

    private final Context mContext;

    public DownloadManager(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public static class Request {
        final Uri mUri;
        Uri mDestination;

        public Request(Uri uri) {
            mUri = uri;
        }

        /** The file:// Uri to write to; without one the file goes into the app's cache dir. */
        public Request setDestinationUri(Uri uri) {
            mDestination = uri;
            return this;
        }
    }

    public static class Query {
        long[] mIds;

        public Query setFilterById(long... ids) {
            mIds = ids;
            return this;
        }
    }

    /** State of one download; written by its worker thread, read by query(). */
    private static class Download {
        final long id;
        volatile int status = STATUS_PENDING;
        volatile int reason;
        volatile long bytesSoFar;
        volatile long totalBytes = -1;
        volatile File file;

        Download(long id) {
            this.id = id;
        }
    }

    public long enqueue(final Request request) {
        final Download d = new Download(sNextId.getAndIncrement());
        if (request.mDestination != null) {
            d.file = new File(request.mDestination.getPath());
        }
        sDownloads.put(d.id, d);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(d, request.mUri);
            }
        }, "download-" + d.id).start();
        return d.id;
    }

    private void download(Download d, Uri uri) {
        if (sDownloads.get(d.id) != d) { // removed before it started
            return;
        }
        d.status = STATUS_RUNNING;
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(StoreAddress.rewrite(uri.toString())).openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.w(TAG, "download " + d.id + ": HTTP " + code + " for " + uri);
                fail(d, ERROR_UNHANDLED_HTTP_CODE);
                return;
            }
            d.totalBytes = conn.getContentLengthLong();
            try {
                if (d.file == null) {
                    d.file = File.createTempFile("download", null, mContext.getCacheDir());
                } else if (d.file.getParentFile() != null) {
                    d.file.getParentFile().mkdirs();
                }
                out = new FileOutputStream(d.file);
            } catch (IOException e) {
                Log.w(TAG, "download " + d.id + ": cannot write " + d.file, e);
                fail(d, ERROR_FILE_ERROR);
                return;
            }
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (sDownloads.get(d.id) != d) { // removed meanwhile
                    return;
                }
                out.write(buffer, 0, n);
                d.bytesSoFar += n;
            }
            in.close();
            out.close();
            out = null;
            if (d.totalBytes < 0) {
                d.totalBytes = d.bytesSoFar;
            }
            d.status = STATUS_SUCCESSFUL;
        } catch (IOException e) {
            Log.w(TAG, "download " + d.id + " failed: " + uri, e);
            fail(d, ERROR_HTTP_DATA_ERROR);
        } catch (RuntimeException e) {
            Log.w(TAG, "download " + d.id + " failed: " + uri, e);
            fail(d, ERROR_UNKNOWN);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
            if (sDownloads.get(d.id) != d && d.file != null) {
                d.file.delete();
            }
        }
    }

    private static void fail(Download d, int reason) {
        d.reason = reason;
        d.status = STATUS_FAILED;
    }

    /** One row per known download that matches the filter (all downloads without a filter). */
    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        List<Download> found = new ArrayList<>();
        if (query.mIds == null) {
            found.addAll(sDownloads.values());
        } else {
            for (long id : query.mIds) {
                Download d = sDownloads.get(id);
                if (d != null) {
                    found.add(d);
                }
            }
        }
        for (Download d : found) {
            File file = d.file;
            cursor.addRow(new Object[] {d.id, d.status, d.reason, d.bytesSoFar, d.totalBytes,
                    file == null ? null : Uri.fromFile(file).toString()});
        }
        return cursor;
    }

    /** Cancels the downloads and deletes their files; returns how many were known. */
    public int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            Download d = sDownloads.remove(id);
            if (d != null) {
                count++;
                if (d.file != null && d.status != STATUS_RUNNING) {
                    d.file.delete();
                }
            }
        }
        return count;
    }
}
