package jp.co.prirevia.primebook.contentprovider.model;

import android.content.Context;
import android.database.Cursor;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class StoreModel {

    @SuppressWarnings("unused")
    private static final String TAG = StoreModel.class.getSimpleName();

    /**
     * Gets the number of available books.
     * @param context The context for accessing the ContentResolver.
     * @return Returns the number of books filled in the local database.
     */
    public static long getBookCount(Context context) {
        // Run query
        Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_STORE_BOOK, new String[]{"count(*) AS counter"}, null, null, null);
        // These asserts only run when assertions are enabled; otherwise a null cursor fails on the
        // next call.
        assert cursor != null;
        assert cursor.getCount() == 1;
        cursor.moveToFirst();

        // Extract result
        int column = cursor.getColumnIndexOrThrow("counter");
        // count(*) without GROUP BY returns one row, zero when the table is empty.
        long count = cursor.getLong(column);
        cursor.close();

        // Return result
        return count;
    }

}
