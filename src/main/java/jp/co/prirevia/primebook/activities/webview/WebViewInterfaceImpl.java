/*
 * Implements the WebView bridge on top of the app's content provider. downloadBook parses a JSON
 * request and queues each requested language package and the book's shared package in the reload
 * schedule. It then records the book, puts it on the current child's shelf and starts the refresh
 * service. getAllDownloadedBooks and getDownloadStatus read book and language-pack rows back and
 * return them as JSON strings. Dates arrive and leave in JSON_DATE_FORMAT but are stored in
 * SQLITE_DATE_FORMAT, so every method converts between the two.
 */
package jp.co.prirevia.primebook.activities.webview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.Date;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.contentprovider.database.books.LanguagePackWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.database.books.ReloadScheduleColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.PrimebookRefreshIntent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface used for all functions available for js and android.
 * 
 * @see WebViewInterface
 */

public class WebViewInterfaceImpl implements WebViewInterface {

    private static final String TAG = "PRIMEBOOK " + WebViewInterfaceImpl.class.getSimpleName();
    /**
     * A null selection with no arguments makes getAllDownloadedBooks query every row of the book
     * table.
     */
    private static final String selection = null;
    private static final String[] selectionArgs = {};
    /**
     * Columns read by getAllDownloadedBooks: the server id goes into the JSON, and the internal
     * _id keys the per-book shared-package and language lookups.
     */
    private static final String[] projection = {
        "book_server_id",
        "_id"
    };
    private final Context mContext;
    /**
     * Maps a language-pack state to the status text reported by getDownloadStatus; a state not put
     * here makes SparseArray.get return null.
     */
    private static final SparseArray<String> STATUS = new SparseArray<String>();

    static
    {
        // Every state before STATE_DOWNLOADED collapses to "downloading", so the page only sees
        // the two outcomes plus "broken".
        STATUS.put(LanguagePackWithStateColumns.STATE_NEW, "downloading");
        STATUS.put(LanguagePackWithStateColumns.STATE_READY, "downloading");
        STATUS.put(LanguagePackWithStateColumns.STATE_CHANGED, "downloading");
        STATUS.put(LanguagePackWithStateColumns.STATE_DOWNLOADING, "downloading");
        STATUS.put(LanguagePackWithStateColumns.STATE_DOWNLOADED, "downloaded");
    }

    /**
     * The context is used for every content resolver call and for starting the refresh service.
     */
    public WebViewInterfaceImpl(Context context) {
        mContext = context;
    }

    
    /**
     * Save a book into the database.
     * 
     * @param bookId
     * @param cover_image_url
     */
    private void addBook(String bookId, String cover_image_url) {
        // Upsert keyed by book_server_id: an existing row only gets its cover URL refreshed, while
        // a new row also gets the current time as add_date and broken set to false. downloadBook
        // relies on this row existing before it asks BookModel for the internal id.
        Uri uri = PrimebookProvider.URI_BOOK_TABLE;
        ContentValues values = new ContentValues();
        values.put("book_server_id", bookId);
        values.put("cover_image_url", cover_image_url);
        if(isBookExisting(bookId)) {
            mContext.getContentResolver().update(uri, values, "book_server_id" + "=?", new String[] { bookId });
        } else {
            values.put("add_date", Constants.SQLITE_DATE_FORMAT.format(new Date()));
            values.put("broken", false);
            mContext.getContentResolver().insert(uri, values);
        }
    }


    /**
     * Checks, if the language is already scheduled for the tail-reload!
     * 
     * @param bookId
     * @param language
     * @param type The kind of package (normal language package, or shared package)
     * @return Returns true, if the language already scheduled to the reload-schedule, else false.
     */
    private boolean existInReloadSchedule(String bookId, String language, int type) {
        // count(*) is an aggregate, so the query returns exactly one row even when nothing
        // matches; the int type is appended directly while the book id and language are bound as
        // arguments.
        String [] projectionColumns = {"count(*) AS counter"};
        String selection = "book_id" + "=? AND " +
                "language" + "=? AND " +
                "type" + "=" + type;
        String[] selectionArgs = { bookId, language };

        Cursor cursor = mContext.getContentResolver().query(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE, projectionColumns, selection, selectionArgs, null);

        // The result of moveToFirst is not checked because the aggregate always yields a row.
        cursor.moveToFirst();
        int resultCount = cursor.getInt(cursor.getColumnIndexOrThrow("counter"));
       
        cursor.close();

        // The assert only runs with assertions enabled; otherwise a count above 1 still just
        // returns true.
        assert (resultCount == 1 || resultCount == 0);
        Log.e(TAG, "Exists: " + (resultCount > 0) + "\nvalues: bookid:" + bookId + " language: " + language + " type: " + type);

        return resultCount > 0;
    }

    
    /**
     * Get the date of the last update of the shared package of the selected book.
     * 
     * @param internalBookId
     * @return Returns the date of the last update of the shared package, or the epoch if there is none.
     * @throws ParseException
     */
    private Date getBookUpdatedAt(long internalBookId) throws ParseException {
        // Reads updated_at_server from the language pack whose language_id is the literal
        // "shared", which is also the language downloadBook uses when it queues the shared
        // package.
        final String [] projection = { "updated_at_server" };
        final String selection = "language_id" + "=? AND " + "book_id" + "=" + internalBookId;
        final String[] selectionArgs = { "shared" };
        
        Cursor cursor = mContext.getContentResolver().query(PrimebookProvider.URI_LANGUAGE_PACK, projection, selection, selectionArgs, null);
        int columnIndex = cursor.getColumnIndexOrThrow("updated_at_server");
        
        Date result;
        
        try {
            // With no shared row the result is the epoch, which getAllDownloadedBooks then reports
            // as that book's update_at. A stored date that fails to parse throws ParseException to
            // the caller.
            if(cursor.moveToFirst()) {
                String shared_update_at = cursor.getString(columnIndex);
                result = Constants.SQLITE_DATE_FORMAT.parse(shared_update_at);
            } else {
                result = new Date(0);
            }
        } finally {
            cursor.close();
        }
                
        return result;
    }


    /**
     * Checks, is the selected book is in the device?
     * 
     * @param bookId
     * @return Returns true, if the selected book us exists in the device, else false.
     */
    private boolean isBookExisting(String bookId) {
        // Uses the same count(*) technique as existInReloadSchedule, so moveToFirst always lands
        // on the single aggregate row.
        String projection[] = { "count(*) AS counter" };
        String selection = "book_server_id" + "=?";
        String selectionArgs[] = { bookId };

        Cursor cursor = mContext.getContentResolver().query(PrimebookProvider.URI_BOOK_TABLE, projection, selection, selectionArgs, null);
        int columnId = cursor.getColumnIndexOrThrow("counter");
        cursor.moveToFirst();        
        int numberOfIds = cursor.getInt(columnId);
        cursor.close();
        
        assert (numberOfIds == 0 || numberOfIds == 1) : "The same book should not be more than one times in the database! Something went wrong.";

        return numberOfIds != 0;
    }

    
    /**
     * Get the value of all downloaded languages.
     * 
     * @param internalBookId
     * @return 
     * @throws ParseException
     * @throws JSONException
     */
    private JSONArray putDownloadedLanguages(long internalBookId) throws ParseException, JSONException {
        // Builds a sub-URI such as book table URI plus "7/languages" for internal id 7. Each
        // returned row becomes {"locale", "update_at"}, with the date re-formatted from SQLite to
        // JSON format.
        Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, internalBookId + "/languages");
        Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "language_id", "updated_at_server"}, null, null, null);
        JSONArray jsonDownloadedLanguages = new JSONArray();
        int language_id_column = cursor.getColumnIndexOrThrow("language_id");
        int updated_at_column = cursor.getColumnIndexOrThrow("updated_at_server");
        // One unparsable date aborts the whole array, and the finally still closes the cursor.
        try {
            while(cursor.moveToNext()) {
                JSONObject jsonDownloadedLanguage = new JSONObject();
                Date languagePackUpdateAt = Constants.SQLITE_DATE_FORMAT.parse(cursor.getString(updated_at_column));
                jsonDownloadedLanguage.put("locale", cursor.getString(language_id_column));
                jsonDownloadedLanguage.put("update_at", Constants.JSON_DATE_FORMAT.format(languagePackUpdateAt));            
                jsonDownloadedLanguages.put(jsonDownloadedLanguage);
            }
        } finally {
            cursor.close();
        }
        
        return jsonDownloadedLanguages;
    }


    /**
     * Add a book to the reload schedule, where books must uncompress or be downloaded.
     * 
     * @param json
     * @throws JSONException
     */
    @Override
    public void downloadBook(String json) throws JSONException {
        // Locking on the class object rather than this instance serializes calls from every
        // instance, so the check-then-insert steps on the reload schedule cannot interleave.
        synchronized (WebViewInterfaceImpl.class) {
            downloadBook_threadUnsave(json);
        }
    }

    /**
     * Public and unsynchronized, so calling it directly bypasses the lock in downloadBook. Each
     * getString or getJSONArray call throws JSONException if its key is missing, before anything
     * is written.
     */
    public void downloadBook_threadUnsave(String json) throws JSONException {

        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonLanguages = jsonObject.getJSONArray("langs_to_download");
        final String bookId = jsonObject.getString("book_id");
        final String bookName = jsonObject.getString("name");
        final String shared_zip_url = jsonObject.getString("shared_zip_url");
        final String cover_image_url = jsonObject.getString("cover_image_url");

        // The analytics event fires before any date is validated, so it is recorded even when the
        // request is abandoned below.
        Flurry.downloadBookEvent(bookId, bookName);

        Date sharedUpdateAt;

        try {
            // A bad shared date returns before any row is written.
            sharedUpdateAt = Constants.JSON_DATE_FORMAT.parse(jsonObject.getString("shared_zip_updated_at"));
        } catch (ParseException e) {
            Log.e(TAG + " --> " + getClass().getCanonicalName(), "Date format was incorrect.", e);
            return;
        }
        
        JSONObject jsonLanguageZipFiles = jsonObject.getJSONObject("language_zip_files");

        // Each entry in langs_to_download must have a matching object in language_zip_files,
        // otherwise getJSONObject throws.
        for(int i = 0; i < jsonLanguages.length(); ++i) {
            final String language = jsonLanguages.getString(i);
            JSONObject jsonSelectedZipFile = jsonLanguageZipFiles.getJSONObject(language);
            final String contentUrl = jsonSelectedZipFile.getString("language_zip_url");

            Date updateAt;
            try {
                updateAt = Constants.JSON_DATE_FORMAT.parse(jsonSelectedZipFile.getString("language_zip_updated_at"));
            } catch (ParseException e) {
                Log.e(TAG + " --> " + getClass().getCanonicalName(), "Date format was incorrect.", e);
                // Returning here leaves the language rows inserted in earlier iterations in place.
                // The book row, shelf entry, shared package and service start are all skipped.
                return;
            }

            // type 1: normal language package
            if(!existInReloadSchedule(bookId, language, ReloadScheduleColumns.TYPE_BOOK_LANGUAGE_ZIP)) {
                ContentValues values = new ContentValues();
                values.put("book_id", bookId);
                values.put("content", contentUrl);
                values.put("language", language);                    
                values.put("download_manager_reference", -1);
                values.put("failed", false);
                values.put("server_update_at", Constants.SQLITE_DATE_FORMAT.format(updateAt));
                values.put("type", ReloadScheduleColumns.TYPE_BOOK_LANGUAGE_ZIP);
                mContext.getContentResolver().insert(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE, values);
            }
        }

        // The book row is written after the language entries and before the internal id lookup
        // that needs it.
        addBook(bookId, cover_image_url);
        
        final long internalBookId = BookModel.getInternalBookId(mContext, bookId);
        long selectedChildId = Preferences.getCurrentChildId(mContext);
        // A child id of 0 or less adds nothing to a shelf; the hasChildBookInShelf check keeps
        // repeated downloads from adding the book twice.
        if(selectedChildId > 0 && !ChildModel.hasChildBookInShelf(mContext, selectedChildId, internalBookId)) {
            ChildModel.addBookToShelf(mContext, selectedChildId, internalBookId);
        }

        final String language = "shared"; 
        // type 0: shared package
        if(!existInReloadSchedule(bookId, language, ReloadScheduleColumns.TYPE_BOOK_SHARED_ZIP)) {
            ContentValues values = new ContentValues();
            values.put("book_id", bookId);
			values.put("content", shared_zip_url);
			values.put("download_manager_reference", -1);
			values.put("failed", false);
			values.put("language", language);
			values.put("server_update_at", Constants.SQLITE_DATE_FORMAT.format(sharedUpdateAt));
			values.put("type", ReloadScheduleColumns.TYPE_BOOK_SHARED_ZIP);
			mContext.getContentResolver().insert(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE, values);
        }
        
        // The image load and the refresh service start only after the schedule rows and the book
        // row exist.
        BookModel.loadImage(mContext, internalBookId);
        PrimebookRefreshIntent intent = new PrimebookRefreshIntent();
        mContext.startService(intent);
    }


    /**
     * Get all downloaded packages.
     * 
     * @return Returns all downloaded packages.
     */
    @Override
    public String getAllDownloadedBooks() {
        // Produces one object per book row, for example
        // [{"book_id":"...","update_at":"...","downloaded":[...]}]. A book whose dates fail to
        // parse or whose JSON cannot be built is logged and left out instead of failing the whole
        // list.
        final Uri uri = PrimebookProvider.URI_BOOK_TABLE;

        Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        JSONArray jsonParentArray = new JSONArray();

        int bookServerIdIndex = cursor.getColumnIndexOrThrow("book_server_id");
        int internalBookIdIndex = cursor.getColumnIndexOrThrow("_id");

        while (cursor.moveToNext()) {
            try {
                final String bookServerId = cursor.getString(bookServerIdIndex);
                JSONObject jsonBook = new JSONObject();
                final long internalBookId = cursor.getLong(internalBookIdIndex);
                final Date bookUpdatedAt = getBookUpdatedAt(internalBookId);
                jsonBook.put("book_id", bookServerId);
                jsonBook.put("update_at", Constants.JSON_DATE_FORMAT.format(bookUpdatedAt));
                jsonBook.put("downloaded", putDownloadedLanguages(internalBookId));
                jsonParentArray.put(jsonBook);
            } catch (ParseException e) {
                Log.e(TAG, "Cannot add the book to the json!", e);
            } catch (JSONException e) {
                Log.e(TAG, "Cannot add the book to the json!", e);
            }
        }
        // The cursor is closed only after the loop, since every iteration still reads from it.
        cursor.close();

        return jsonParentArray.toString();
    }
    
    
    /**
     * Get all downloading statuses.
     * 
     * @return Returns all downloading statuses.
     */
    @Override
    public String getDownloadStatus(String bookId) {
        // Returns an object keyed by language code, each value holding a "status" and an
        // "updated_at" in JSON date format.
        try {
            JSONObject jsonLanguages = new JSONObject();
            
            final Uri uri = PrimebookProvider.URI_LANGUAGE_PACK_WITH_STATE;
            final String locSelection = "book_server_id" + "=?";
            
            // This view's date column is named update_at_server, unlike updated_at_server in the
            // language pack table.
            Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "state", "language_code", "update_at_server", "broken" }, locSelection, new String[] { bookId }, null);
            int status_state_column = cursor.getColumnIndexOrThrow("state");
            int language_id_column = cursor.getColumnIndexOrThrow("language_code");
            int update_at_server_column = cursor.getColumnIndexOrThrow("update_at_server");
            int broken_column = cursor.getColumnIndexOrThrow("broken");
    
            while (cursor.moveToNext()) {
                try {
                    JSONObject languageJson = new JSONObject();
                    final int status_state = cursor.getInt(status_state_column);
                    final Date language_update_at = Constants.SQLITE_DATE_FORMAT.parse(cursor.getString(update_at_server_column));
                    final String language_id = cursor.getString(language_id_column);
                    final String status_string;
                    final boolean broken = (cursor.getInt(broken_column) > 0);
                    
                    // The broken flag overrides only a downloaded pack: DOWNLOADED with broken 1
                    // gives "broken", DOWNLOADED with broken 0 gives "downloaded", and a broken
                    // pack still downloading reports "downloading".
                    if(broken && status_state == LanguagePackWithStateColumns.STATE_DOWNLOADED) {
                        status_string = "broken";                        
                    } else {
                        status_string = STATUS.get(status_state);
                    }
                    
                    languageJson.put("status", status_string);
                    languageJson.put("updated_at", Constants.JSON_DATE_FORMAT.format(language_update_at));
                    // If two rows share a language code, the later row replaces the earlier entry.
                    jsonLanguages.put(language_id, languageJson);
                } catch (ParseException e) {
                    Log.e(TAG, "Cannot add the language to the json!", e);
                }
            }
            
            cursor.close();
    
            return jsonLanguages.toString();
            
        } catch (JSONException e) {
            throw new RuntimeException("this should not happen!", e);
        }
    }
}
