/*
 * Base class for handlers that each serve part of a content provider's URIs. Every operation
 * receives the caller's Context and the SQLiteOpenHelper as arguments, so a handler keeps no
 * database state of its own. The query and change methods throw UnsupportedOperationException and
 * the type lookups return null until a subclass overrides the ones it supports. Two helpers back
 * the subclasses: getId reads a row id from the end of a URI, and md5 turns a string into a hex
 * digest.
 */
package jp.co.prirevia.primebook.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

abstract class AbstractHandler {

    /**
     * Static, so every subclass that logs with it shares this class's simple name.
     */
    protected static final String TAG = AbstractHandler.class.getSimpleName();

    /**
     * Hashes the string's bytes in the platform default charset and returns the digest as 32
     * lowercase hex digits. A null string throws, and when MD5 is unavailable the result is empty.
     */
    public final static String md5(String string) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes 255, hex ff;
                // a byte of 10 gives a, which the loop pads to 0a.
                String hexedDigest = Integer.toHexString(0xFF & messageDigest[i]);
                while(hexedDigest.length() < 2) {
                    hexedDigest = "0" + hexedDigest;
                }
                hexString.append(hexedDigest);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Parses the last path segment as a long, so .../books/42 gives 42. A missing, non-numeric or
     * out-of-range segment ends in IllegalArgumentException.
     */
    protected long getId(Uri uri){
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null) {
            try {
                return Long.parseLong(lastPathSegment);
            } catch (NumberFormatException e) {
                // Leave it beyond this if block
            }
        }
        throw new IllegalArgumentException("Operation requires id in uri " + uri.toString());
    }

    public String getType(Uri uri){
        return null;
    }

    public String[] getStreamTypes(Uri uri, String mimeTypeFilter){
        return null;
    }

    public Uri insert(Context context, SQLiteOpenHelper openHelper, Uri uri, ContentValues values){
        throw new UnsupportedOperationException("Insert function not implemented in this handler");
    }

    public Cursor query(Context context, SQLiteOpenHelper openHelper,Uri uri, String[] projection ,String selection ,String[] selectionArgs, String sortOrder){
        throw new UnsupportedOperationException("Query function not implemented in this handler");
    }

    public int update(Context context, SQLiteOpenHelper openHelper, Uri uri, ContentValues values, String selection, String[] selectionArgs){
        throw new UnsupportedOperationException("Update function not implemented in this handler");
    }

    public int delete(Context context, SQLiteOpenHelper openHelper,Uri uri, String selection, String[] selectionArgs){
        throw new UnsupportedOperationException("Delete function not implemented in this handler");
    }

    public AssetFileDescriptor openAssetFile(Context context, SQLiteOpenHelper openHelper, Uri uri, String mode){
        throw new UnsupportedOperationException("openFile function not implemented in this handler");
    }
}
