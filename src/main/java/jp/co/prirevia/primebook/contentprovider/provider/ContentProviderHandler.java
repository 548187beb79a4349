/*
 * Declares the operations a content provider hands off per URI (type, URI, file creation and
 * insert, query, update and delete, each given the context and a shared SQLiteOpenHelper), plus a
 * helper that grows selection-argument arrays.
 */
package jp.co.prirevia.primebook.contentprovider.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

public interface ContentProviderHandler {

    String getType(Uri uri);

    String getUri();

    ParcelFileDescriptor createFile(Context context, Uri uri, String mode) throws FileNotFoundException;

    Uri insert(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values);

    Cursor query(Context context, SQLiteOpenHelper dbHelper, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    int update(Context context, SQLiteOpenHelper dbHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs);

    int delete(Context context, SQLiteOpenHelper dbHelper, Uri uri, String selection, String[] selectionArgs);

    public class Utilities {

        private Utilities() {
            assert false : "do not create an instance of this!";
        }

        /**
         * Returns a new array one longer than base with arg placed last, or a one-element array
         * when base is null, and never writes into base. Example: {"1", "2"} plus "3" gives {"1",
         * "2", "3"}.
         */
        public static String[] addToSelectionArgs(String[] base, String arg) {
            String[] result;
            if (base == null) {
                result = new String[]{arg};
            } else {
                result = new String[base.length + 1];
                for (int i = 0; i < base.length; i++) {
                    result[i] = base[i];
                }
                result[base.length] = arg;
            }
            return result;
        }

    }
}
