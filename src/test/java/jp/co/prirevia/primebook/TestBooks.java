package jp.co.prirevia.primebook;

import android.content.ContentResolver;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.prirevia.primebook.activities.webview.WebViewInterfaceImpl;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.PrimebookRefreshIntent;
import jp.co.prirevia.primebook.service.PrimebookRefreshService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import standin.StoreAddress;
import store.StoreServer;

/**
 * Puts books on the device: {@link #download} a sample book of the store stand-in the app's own way,
 * or {@link #insert} a book's rows straight into the app's provider.
 */
public final class TestBooks {

    private static final List<ServiceController<PrimebookRefreshService>> SERVICES = new ArrayList<>();

    private TestBooks() {
    }

    /**
     * Runs the refresh service for this intent as the system does on startService: after the
     * intents before it are done, as one IntentService takes them. {@link #stopServices} ends it.
     */
    public static void startService(Intent intent, int startId) throws InterruptedException {
        // Stopping earlier services first keeps the order of the system's one IntentService: each
        // intent starts only after the ones before it are done.
        stopServices();
        // startCommand returns at once. The IntentService does the work on its own worker thread
        // and stops itself by startId when done.
        SERVICES.add(Robolectric.buildService(PrimebookRefreshService.class, intent).create().startCommand(0, startId));
    }

    /**
     * Waits until each refresh service that {@link #startService} ran has done its work and stopped
     * itself, then destroys it: a service still in its loop would work on the next test's rows.
     */
    public static void stopServices() throws InterruptedException {
        while (!SERVICES.isEmpty()) {
            ServiceController<PrimebookRefreshService> service = SERVICES.remove(0);
            // Waits up to 1000 × 20 ms, about 20 s.
            for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
                Thread.sleep(20);
            }
            // not the controller's destroy: that runs the main looper, and with it what earlier tests left there
            service.get().onDestroy();
            // A service that is still running after the wait means its loop never ended.
            if (!shadowOf(service.get()).isStoppedBySelf()) {
                throw new AssertionError("the refresh service still runs");
            }
        }
    }

    private static long insert(ContentResolver resolver, Uri uri, ContentValues values) {
        // The provider returns the new row's URI with the id as its last segment.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    private static void writeArt(ContentResolver resolver, String path) {
        // A 40 × 30 opaque blue PNG; any decodable image serves as page art.
        Bitmap art = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.BLUE);
        try (OutputStream out = resolver.openOutputStream(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, path))) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Downloads a sample book of the store stand-in (stubs/store/books) in these languages as the
     * store does: WebViewInterfaceImpl.downloadBook schedules its zips and cover, and the refresh
     * service loads and unpacks them, from the stand-in server on a loopback port.
     *
     * @return the book's id
     */
    public static long download(Context context, String serverId, String... languages) throws Exception {
        // Port 0 lets the system pick a free port. The app reaches the server through the address
        // stored in StoreAddress.
        StoreServer server = StoreServer.start(0, new File("stubs/store/books"));
        StoreAddress.set(server.address());
        try {
            String book = "https://store.example/m/books/" + serverId + "/";
            JSONObject zips = new JSONObject();
            // Each language gets its own zip next to shared.zip and cover.png in the book's
            // folder. For example, serverId "b1" and "en" give ".../b1/en.zip".
            for (String language : languages) {
                zips.put(language, new JSONObject().put("language_zip_url", book + language + ".zip")
                        .put("language_zip_updated_at", "2026-01-01T00:00:00Z"));
            }
            new WebViewInterfaceImpl(context).downloadBook(new JSONObject().put("book_id", serverId)
                    .put("name", serverId).put("cover_image_url", book + "cover.png")
                    .put("shared_zip_url", book + "shared.zip").put("shared_zip_updated_at", "2026-01-01T00:00:00Z")
                    .put("langs_to_download", new JSONArray(Arrays.asList(languages)))
                    .put("language_zip_files", zips).toString());
            // The service is started directly, as the app would start it after downloadBook.
            startService(new PrimebookRefreshIntent(), 1);
            long bookId = BookModel.getInternalBookId(context, serverId);
            // Waits up to about 20 s, until the book reads as downloaded and no cover download is
            // left. Idling the main looper runs what the service posts there.
            for (int i = 0; i < 1000 && (BookModel.getBookState(context, bookId) != BookWithStateColumns.STATE_DOWNLOADED
                    || count(context, PrimebookProvider.URI_COVER_DOWNLOAD_SCHEDULE) > 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The service has to stop before the server does in the finally block, or its loop
            // would poll downloads that can no longer finish.
            stopServices();
            return bookId;
        } finally {
            // The property is cleared so that later tests do not reach the stopped server.
            System.clearProperty(StoreAddress.PROPERTY);
            server.stop();
        }
    }

    private static int count(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** @return the book's id */
    public static long insert(ContentResolver resolver, String serverId, int pages) {
        ContentValues book = new ContentValues();
        book.put("book_server_id", serverId);
        book.put("cover_image_url", "");
        book.put("add_date", "2026-01-01 00:00:00");
        book.put("broken", false);
        long bookId = insert(resolver, PrimebookProvider.URI_RAW_BOOK_TABLE, book);

        ContentValues pack = new ContentValues();
        pack.put("book_id", bookId);
        // Only one "en" pack is created and no shared pack, so the book has exactly one language.
        pack.put("language_id", "en");
        for (String column : new String[]{"bgm_author", "book_title", "book_description", "picture_author",
                "recommanded_age", "story_author", "voice_author"}) {
            pack.put(column, "");
        }
        pack.put("updated_at_server", "2026-01-01 00:00:00");
        pack.put("page_amount", pages);
        long packId = insert(resolver, PrimebookProvider.URI_LANGUAGE_PACK, pack);

        // inserted in reverse, so an order must come from the query, not from the insert
        for (int page = pages - 1; page >= 0; page--) {
            ContentValues row = new ContentValues();
            row.put("language_pack_id", packId);
            row.put("page_number", page);
            row.put("server_page_id", serverId + page);
            row.put("server_updated_at", "2026-01-01 00:00:00");
            row.put("subtitle", "");
            insert(resolver, PrimebookProvider.URI_PAGES, row);
            // Page 0 gets an extra art_zero image; the other pages only have front and back art.
            for (String art : page == 0 ? new String[]{"art_zero", "art_front", "art_back"} : new String[]{"art_front", "art_back"}) {
                // Art paths follow <bookId>/languages/en/pages/<page>/<name> below the book table
                // URI.
                writeArt(resolver, bookId + "/languages/en/pages/" + page + "/" + art);
            }
        }
        return bookId;
    }
}
