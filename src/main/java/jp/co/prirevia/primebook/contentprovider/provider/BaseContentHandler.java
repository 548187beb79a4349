/*
 * Serves one SQLite table behind a content provider, with subclasses supplying the table name, a
 * row limit, and maps from URI path segments and query parameters to columns. Delete, query and
 * update first pass the caller's selection through extendWhere, which ANDs an equality test onto
 * it for each mapped path segment and query parameter the URI carries, appending the matching
 * values to the arguments. Each database call runs while holding the helper's monitor, so callers
 * sharing one helper through these methods do not overlap.
 */
package jp.co.prirevia.primebook.contentprovider.provider;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BaseContentHandler implements ContentProviderHandler {


    private static final String TAG = BaseContentHandler.class.getSimpleName();

    protected abstract String getTableName();
    protected abstract String getLimit();
    protected abstract Map<String, String> getQueryParameterColumns();
    protected abstract SparseArray<String> getPathSegmentColumns();

    @Override
    public ParcelFileDescriptor createFile(Context context, Uri uri, String mode) throws FileNotFoundException {
        throw new UnsupportedOperationException("cannot create a file for this uri (" + uri + ").");
    }

    @Override
    public int delete(Context context, SQLiteOpenHelper helper, Uri uri, String selection, String[] selectionArgs) {
        // The selection and its arguments sit in AtomicReference holders so extendWhere can
        // replace both with new values in place.
        AtomicReference<String> selectionText = new AtomicReference<String>(selection);
        AtomicReference<String[]> selectionArgsRef = new AtomicReference<String[]>(selectionArgs);
        extendWhere(uri, selectionText, selectionArgsRef);

        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.delete(getTableName(), selectionText.get(), selectionArgsRef.get());
        }
    }


    @Override
    public Uri insert(Context context, SQLiteOpenHelper helper, Uri uri, ContentValues values) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();

            long newId;
            // insertWithOnConflict exists only from API 8 (FROYO), so older devices take the
            // hand-built SQL path; both abort on a constraint conflict.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                newId = insertApi8(values, db);
            } else {
                newId = insertSupport(values, db);
            }

            // The new row's URI is the request URI with the row ID appended to its path, e.g.
            // .../option plus ID 5 gives .../option/5.
            return ContentUris.withAppendedId(uri, newId);
        }
    }

    @TargetApi(8)
    private long insertApi8(ContentValues values, SQLiteDatabase db) {
        return db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_ABORT);
    }

    /**
     * Builds the statement in one pass over valueSet, binding each value by its string form.
     * Example: {name=x, age=3} gives "INSERT OR ABORT INTO table (name, age) VALUES (?, ?);" with
     * args {"x", "3"}.
     */
    private long insertSupport(ContentValues values, SQLiteDatabase db) {
        int size = values.size();
        StringBuilder query = new StringBuilder().append("INSERT OR ABORT INTO ");
        StringBuilder params = new StringBuilder();
        String[] args = new String[size];

        query.append(getTableName()).append(" (");
        int i = 0;
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            query.append(entry.getKey());
            params.append("?");
            // The separator is written only when another entry follows, so no trailing comma
            // appears.
            if (i + 1 < size) {
                query.append(", ");
                params.append(", ");
            }
            args[i] = entry.getValue().toString();

            i++;
        }
        query.append(") VALUES (").append(params).append(");");
        db.execSQL(query.toString(), args);

        // execSQL returns no row ID, so it is read back with last_insert_rowid(); insert holds the
        // helper lock, so no other insert through this class runs in between.
        Cursor id = db.rawQuery("SELECT last_insert_rowid();", null);
        id.moveToFirst();
        long newId = id.getLong(0);
        id.close();
        return newId;
    }

    @Override
    public Cursor query(Context context, SQLiteOpenHelper helper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AtomicReference<String> selectionText = new AtomicReference<String>(selection);
        AtomicReference<String[]> selectionArgsRef = new AtomicReference<String[]>(selectionArgs);
        extendWhere(uri, selectionText, selectionArgsRef);

        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // When the subclass's limit is null, SQLiteDatabase adds no LIMIT clause.
            return db.query(getTableName(), projection, selectionText.get(), selectionArgsRef.get(), null, null, sortOrder, getLimit());
        }
    }

    @Override
    public int update(Context context, SQLiteOpenHelper helper, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AtomicReference<String> selectionText = new AtomicReference<String>(selection);
        AtomicReference<String[]> selectionArgsRef = new AtomicReference<String[]>(selectionArgs);
        extendWhere(uri, selectionText, selectionArgsRef);
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            return db.update(getTableName(), values, selectionText.get(), selectionArgsRef.get());
    }
    }

    /**
     * Path segments are applied before query parameters, and because placeholders bind by
     * position, their arguments must be appended in that same order.
     */
    private void extendWhere(Uri uri, AtomicReference<String> selection, AtomicReference<String[]> selectionArgs) {
        extendPathSegments(uri, selection, selectionArgs);
        extendFilters(uri, selection, selectionArgs);
    }

    /**
     * SparseArray keys are zero-based segment positions, and a position past the URI's last
     * segment is skipped. Example: for .../option/5 with key 1 mapped to "_id", segment "5" adds
     * "_id=?" bound to "5".
     */
    private void extendPathSegments(Uri uri, AtomicReference<String> selection, AtomicReference<String[]> selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        SparseArray<String> matchers = getPathSegmentColumns();
        for (int i = 0; i < matchers.size(); i++) {
            int pos = matchers.keyAt(i);
            String column = matchers.valueAt(i);
            if (pathSegments.size() > pos) {
                appendSelection(selection, selectionArgs, column, uri.getPathSegments().get(pos));
            }
        }
    }

    /**
     * A parameter missing from the URI leaves the selection unchanged.
     */
    private void extendFilters(Uri uri, AtomicReference<String> selection, AtomicReference<String[]> selectionArgs) {
        Map<String, String> filters = getQueryParameterColumns();
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            String param = uri.getQueryParameter(filter.getKey());
            if (param != null) {
                appendSelection(selection, selectionArgs, filter.getValue(), param);
            }
        }
    }

    protected void appendSelection(
            AtomicReference<String> selection, AtomicReference<String[]> selectionArgs, String column, String arg) {
        appendSelection(selection, selectionArgs, "=", column, arg);
    }

    /**
     * Any existing selection is wrapped in parentheses before the AND so that an OR inside it
     * keeps its meaning. Example: "a=? OR b=?" plus column c gives "(a=? OR b=?) AND c=?" with c's
     * value last in args, while a null selection gives just "c=?".
     */
    protected void appendSelection(
            AtomicReference<String> selection, AtomicReference<String[]> selectionArgs, String operator, String column, String arg) {
        String sel = selection.get();
        String[] args = selectionArgs.get();

        sel = sel == null
                ? column + operator + "?"
                : "(" + sel +  ") AND " + column + operator + "?";
        selection.set(sel);
        selectionArgs.set(ContentProviderHandler.Utilities.addToSelectionArgs(args, arg));
    }

}
