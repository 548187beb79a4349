/*
 * Refreshes the app's local bookstore tables from a remote JSON catalogue, at most once an hour
 * per process. onPerformSync asks parseJsonToSet for the catalogue. That method sends a
 * conditional GET carrying the stored ETag, fetches the purchasable item IDs and parses genres and
 * books into a map and a set. The results become one batch of provider operations: it first
 * deletes the store tables, then inserts books with their languages and categories, then genres
 * with their book relations. Broadcasts report when writing starts and when the pass ends, and the
 * static sLastSyncDate is shared by every adapter instance in the process.
 */
package jp.co.prirevia.primebook.service.bookstorejson;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.StoreBookJSONParser;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.v3.StoreBookJSONParserImpl;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstoreJsonSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = BookstoreJsonSyncAdapter.class.getSimpleName();
    /**
     * Minimum gap between passes: 1000 * 60 * 60 = 3,600,000 ms. A sync request that arrives
     * sooner does nothing at all.
     */
    private static final long MAX_UPDATE_INTERVAL = 1000 * 60 * 60; // 60 minutes
    /**
     * Base catalogue address; getUrl appends language, country and resolution query parameters to
     * it.
     */
    private static final String BOOKSTORE_URI = "https://store.example/m/bookstore_for_android.json";
    /**
     * Built once in the static block from the default locale at class load, so a later locale
     * change does not alter it while the process lives.
     */
    private static final URL PURCHABLE_ITEMS_URL;
    /**
     * Time of the last finished pass. The initial -1 makes the first throttle check pass, because
     * the difference is far above an hour. Being static, it is shared by all instances in the
     * process.
     */
    private static long sLastSyncDate = -1;

    /**
     * Intent action for the broadcasts from notifyActivity; SYNC_PREFERENCE is the key of their
     * boolean extra.
     */
    public final static String SYNC_FILTER = "jp.co.prirevia.primebook.sync_state";
    public final static String SYNC_PREFERENCE = "is_synchronizing";

    static {
        try {
            // Uses the default locale, so for example language "ja" and country "JP" give
            // "?lang=ja&country=JP".
            String urlString = "https://store.example/m/purchasable_items.json?lang=" + Locale.getDefault().getLanguage() + "&country=" + Locale.getDefault().getCountry();
            PURCHABLE_ITEMS_URL = new URL(urlString);
        } catch (MalformedURLException e) {
            // Rethrowing unchecked lets the final static field be assigned in the try or make
            // class loading fail, as Java requires.
            throw new RuntimeException("this should not happen!", e);
        }
    }

    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;
    private SharedPreferences mSyncAdapterPreferences;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public BookstoreJsonSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
        mSyncAdapterPreferences = context.getSharedPreferences("sync_adapter_prefs", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BookstoreJsonSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        // With allowParallelSyncs true, the framework may run this adapter for different accounts
        // at the same time; this overload exists from Honeycomb on.
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
        mSyncAdapterPreferences = context.getApplicationContext().getSharedPreferences("sync_adapter_prefs", Context.MODE_MULTI_PROCESS);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Throttle example: a last sync at 10:00 and a request at 10:40 give 2,400,000 <
        // 3,600,000, so the method returns without any broadcast.
        if (System.currentTimeMillis() - sLastSyncDate >= MAX_UPDATE_INTERVAL) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            //parse bookstore json
            Pair<Map<String, Pair<String, List<String>>>, Set<StoreBook>> pair = parseJsonToSet();

            // A null result means 304 Not Modified, another HTTP status, or an exception during
            // download or parsing. In each of these cases the database is left as it is and the
            // throttle time is still stamped.
            if (pair != null) {
                //applying parse to database
                notifyActivity(true);
                // Pair order is swapped relative to parseJsonToSet's locals: first holds the genre
                // map, second the book set.
                Set<StoreBook> bookSet = pair.second;
                Map<String, Pair<String, List<String>>> genreMap = pair.first;

                // Deletes must come first so the inserts repopulate emptied tables in the same
                // batch. The books' back-reference indexes come from operations.size(), so the
                // list must only ever be appended to.
                addClean(operations);
                insertBooks(operations, bookSet);
                insertGenres(operations, genreMap);

                try {
                    // The class lock serialises batch application among instances in this process.
                    // The batch targets the fixed provider authority, not the authority argument.
                    synchronized (BookstoreJsonSyncAdapter.class) {
                        getContext().getContentResolver().applyBatch("jp.co.prirevia.primebook.provider", operations);
                        sLastSyncDate = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    // sLastSyncDate is not updated here, so the next sync request retries at once
                    // instead of waiting an hour.
                    Log.e(TAG, "Any exception occurred while applying the new bookstore.json to the app's database.", e);
                    //invalidate etag so that the json is loaded again
                    Preferences.setBookstoreJsonEtag(getContext(), "");
                }
            } else {
                //bookstore.json not changed (etag) or not loaded
                sLastSyncDate = System.currentTimeMillis();
            }
            // Sent on every pass that got past the throttle, including the unchanged path where no
            // true broadcast was sent.
            notifyActivity(false);
            updateCoverImages();
        }
    }

    private void updateCoverImages() {
    }

    /**
     * Returns the genre map as first and the book set as second, or null on 304, other statuses
     * and any exception. The client is closed in finally on every path, including the early
     * returns.
     */
    private Pair<Map<String, Pair<String, List<String>>>, Set<StoreBook>> parseJsonToSet() {

        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(TAG);
        Set<StoreBook> result = new HashSet<StoreBook>();
        Map<String, Pair<String, List<String>>> genreMap = new HashMap<String, Pair<String, List<String>>>();

        try {
            URL requestUrl = getUrl();
            HttpGet request = new HttpGet(requestUrl.toURI());

            String etag = Preferences.getBookstoreJsonEtag(getContext());
            // No If-None-Match header is sent when no tag is stored and the getter returns null.
            if (etag != null) {
                request.addHeader("If-None-Match", etag);
            }
            HttpResponse response = httpClient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // The purchasable list is a second blocking request made only on 200. If it fails,
                // control reaches the catch below and the catalogue is discarded.
                Set<String> purchasableItems = getPurchableItems();

                HttpEntity entity = response.getEntity();
                InputStream is = entity.getContent();
                String json = IOUtils.toString(is, StandardCharsets.UTF_8);
                is.close();

                // A JSONException here also goes to the catch, so a partly filled map or set is
                // never returned.
                parse(json, result, genreMap, purchasableItems);

                // The ETag is stored only after a successful parse, so a catalogue that fails to
                // parse is not marked as already seen.
                Header etagHeader = response.getFirstHeader("ETag");
                if (etagHeader != null) {
                    etag = etagHeader.getValue();
                    Preferences.setBookstoreJsonEtag(getContext(), etag);
                }
            } else if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else {
                Log.e(TAG, "HTTP-Error: " + response.getStatusLine() + "\n" + response.toString());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot load json", e);
            //invalidate etag so that the json is loaded again
            Preferences.setBookstoreJsonEtag(getContext(), "");
            return null;
        } finally {
            httpClient.close();
        }

        return new Pair<Map<String, Pair<String, List<String>>>, Set<StoreBook>>(genreMap, result);
    }

    /**
     * @return the URL for the json depending on the screen resolution.
     * @throws java.net.MalformedURLException
     */
    private URL getUrl() throws MalformedURLException {
        // Example: a 1080x1920 portrait screen and a 1920x1080 landscape screen both yield
        // "...?lang=ja&country=JP&resolution=1920x1080".
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        StringBuilder sb = new StringBuilder(BOOKSTORE_URI);
        sb.append("?lang=");
        sb.append(Locale.getDefault().getLanguage());
        sb.append("&country=");
        sb.append(Locale.getDefault().getCountry());
        sb.append("&resolution=");
        //long side first, independent of the current orientation
        sb.append(longSide);
        sb.append('x');
        sb.append(shortSide);
        return new URL(sb.toString());
    }

    /**
     * Fills the caller's map and set in place. A missing top-level "genres" or "books" array, or a
     * genre without "id" or "name", throws JSONException.
     */
    private void parse(String json, Set<StoreBook> result, Map<String, Pair<String, List<String>>> genreMap, Set<String> purchasableItems) throws JSONException {
        JSONObject rootObject = new JSONObject(json);

        JSONArray genres = rootObject.getJSONArray("genres");
        for (int i = 0; i < genres.length(); i++) {
            JSONObject genre = genres.getJSONObject(i);
            String genreId = genre.getString("id");
            String genreName = genre.getString("name");

            List<String> bookList = new ArrayList<String>();
            // "books" may be an array, a single value, or absent. For example ["a","b"] gives [a,
            // b], "a" gives [a], and a missing key gives an empty list.
            Object bookListObject = genre.opt("books");
            if (bookListObject instanceof JSONArray) {
                JSONArray bookArray = (JSONArray) bookListObject;
                for (int j = 0; j < bookArray.length(); j++) {
                    String bookId = bookArray.getString(j);
                    bookList.add(bookId);
                }
            } else if (bookListObject != null) {
                String bookId = bookListObject.toString();
                bookList.add(bookId);
            }

            // If two genres share an id, the later entry replaces the earlier one.
            genreMap.put(genreId, new Pair<String, List<String>>(genreName, bookList));
        }

        JSONArray books = rootObject.getJSONArray("books");
        // Each book is built by the parser from the app resources and the purchasable ID set
        // fetched earlier.
        StoreBookJSONParser parser = new StoreBookJSONParserImpl(this.getContext().getResources(), purchasableItems);
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            StoreBook newBook = parser.parseBook(book);
            result.add(newBook);
        }
    }

    /**
     * Each delete has no selection, so all five store tables are emptied in full.
     */
    private void addClean(ArrayList<ContentProviderOperation> operations) {
        //delete bookstore infos
        operations.add(ContentProviderOperation.newDelete(PrimebookProvider.URI_STORE_BOOK).build());
        operations.add(ContentProviderOperation.newDelete(PrimebookProvider.URI_STORE_SUPPORTED_LANGUAGES).build());
        operations.add(ContentProviderOperation.newDelete(PrimebookProvider.URI_STORE_MI_CATEGORY).build());

        //delete genre infos
        operations.add(ContentProviderOperation.newDelete(PrimebookProvider.URI_STORE_GENRE).build());
        operations.add(ContentProviderOperation.newDelete(PrimebookProvider.URI_STORE_BOOK_GENRE_RELATION).build());
    }

    private void insertGenres(ArrayList<ContentProviderOperation> operations, Map<String, Pair<String, List<String>>> genreMap) {
        // HashMap iteration order is unspecified, so genres are inserted in no fixed order. Each
        // genre row is followed directly by its relation rows.
        for (Map.Entry<String, Pair<String, List<String>>> entry : genreMap.entrySet()) {
            String serverId = entry.getKey();
            String name = entry.getValue().first;
            List<String> bookList = entry.getValue().second;

            ContentProviderOperation.Builder genreOperation = ContentProviderOperation.newInsert(PrimebookProvider.URI_STORE_GENRE);
            genreOperation.withValue("server_genre_id", serverId);
            genreOperation.withValue("name", name);
            operations.add(genreOperation.build());

            setBookGenreRelation(operations, serverId, bookList);
        }
    }

    /**
     * Relations store the server's book and genre IDs as plain strings rather than
     * back-references, so one row is added per listed ID, repeats included.
     */
    private void setBookGenreRelation(ArrayList<ContentProviderOperation> operations, String genreId, List<String> books) {
        for (String bookId : books) {
            ContentProviderOperation.Builder storeBookGenreRelationOperation = ContentProviderOperation.newInsert(PrimebookProvider.URI_STORE_BOOK_GENRE_RELATION);
            storeBookGenreRelationOperation.withValue("book", bookId);
            storeBookGenreRelationOperation.withValue("genre", genreId);
            operations.add(storeBookGenreRelationOperation.build());
        }
    }

    private void insertBooks(ArrayList<ContentProviderOperation> operations, Set<StoreBook> bookSet) {
        Set<String> bookIds = new HashSet<String>();
        for (StoreBook book : bookSet) {
            bookIds.add(book.getId());
            //Book
            ContentProviderOperation.Builder bookOperation = ContentProviderOperation.newInsert(PrimebookProvider.URI_STORE_BOOK);
            bookOperation.withValue("bgm_author", book.getBgmAuthor());
            bookOperation.withValue("book_server_id", book.getBookId());
            bookOperation.withValue("cover_image_url", book.getCoverImageUrl());
            bookOperation.withValue("description", book.getDescription());
            bookOperation.withValue("is_free", book.isFree());
            bookOperation.withValue("name", book.getName());
            bookOperation.withValue("picture_author", book.getPictureAuthor());
            bookOperation.withValue("age", book.getRecommendedAge());
            bookOperation.withValue("short_description", book.getShortDescription());
            bookOperation.withValue("story_author", book.getStoryAuthor());
            bookOperation.withValue("voice_author", book.getVoiceAuthor());
            // The size taken before the add is the index of this book's insert in the batch.
            // withValueBackReference then puts that insert's generated row ID into the child rows.
            // Example: after the five deletes at 0–4, the first book sits at index 5. If it has
            // two languages and one category, the next book is at index 9.
            int bookBackreference = operations.size();
            operations.add(bookOperation.build());

            //supported Languages
            for (String languageCode : book.getSupportedLanguages()) {
                // Each language row gets the voice author for that language code, looked up
                // separately from the book-level voice author.
                String voiceAuthor = book.getVoiceAuthor(languageCode);
                ContentProviderOperation.Builder supportedLanguagesOperation = ContentProviderOperation.newInsert(PrimebookProvider.URI_STORE_SUPPORTED_LANGUAGES);
                supportedLanguagesOperation.withValueBackReference("book_id", bookBackreference);
                supportedLanguagesOperation.withValue("language_code", languageCode);
                supportedLanguagesOperation.withValue("voice_author", voiceAuthor);
                operations.add(supportedLanguagesOperation.build());
            }

            //MI Category
            for (String miCategoryKey : book.getMiCategoryKeys()) {
                ContentProviderOperation.Builder miCategoryOperation = ContentProviderOperation.newInsert(PrimebookProvider.URI_STORE_MI_CATEGORY);
                miCategoryOperation.withValueBackReference("internal_book_id", bookBackreference);
                miCategoryOperation.withValue("mi_category", miCategoryKey);
                operations.add(miCategoryOperation.build());
            }
        }
    }

    /**
     * Reads the whole response as UTF-8 text and expects a top-level JSON array of strings.
     * Network and parse errors propagate to the caller.
     */
    public Set<String> getPurchableItems() throws IOException, JSONException {
        Set<String> result = new HashSet<String>();
        String json = IOUtils.toString(PURCHABLE_ITEMS_URL, StandardCharsets.UTF_8);
        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            String item = jsonArray.getString(i);
            result.add(item);
        }
        return result;
    }

    /**
     * Broadcast with no target package or permission; true marks the start of database writing and
     * false the end of a pass.
     */
    private void notifyActivity(boolean isSynchronizing) {
        Intent intent = new Intent(SYNC_FILTER);
        intent.putExtra(SYNC_PREFERENCE, isSynchronizing);
        getContext().sendBroadcast(intent);
    }
}
