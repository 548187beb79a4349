package jp.co.prirevia.primebook.contentprovider.model;

import android.content.Context;
import android.database.Cursor;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class OptionModel {

    @SuppressWarnings("unused")
    private static final String TAG = OptionModel.class.getSimpleName();

    private OptionModel() {}

    /**
     * Looks up the server's ID of an option (its content) in the local database.
     * @param context A context for database access.
     * @param id The option's local database ID.
     * @return The server's ID matching this option.
     * @throws IllegalArgumentException if the requested ID is not available in the database.
     */
    public static String getServerOptionId(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(
                PrimebookProvider.URI_OPTION,
                new String[]{"content"},
                "_id=?",
                new String[]{String.valueOf(id)},
                null
        );
        // An empty cursor means no option has this local ID; the cursor is closed before throwing
        // so it does not leak.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new IllegalArgumentException("The option with the id " + id + " does not exist.");
        }
        // The server-side option ID is stored in the content column, not in a dedicated ID column.
        int serverOptionIdCol = cursor.getColumnIndexOrThrow("content");
        String serverOptionId = cursor.getString(serverOptionIdCol);
        cursor.close();

        return serverOptionId;
    }

}
