package jp.co.prirevia.primebook;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

/**
 * Puts a book's rows into the app's provider: the book, an English language pack and its pages.
 */
public final class TestBooks {

    private TestBooks() {
    }

    private static long insert(ContentResolver resolver, Uri uri, ContentValues values) {
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    private static void writeArt(ContentResolver resolver, String path) {
        Bitmap art = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.BLUE);
        try (OutputStream out = resolver.openOutputStream(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, path))) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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
            for (String art : page == 0 ? new String[]{"art_zero", "art_front", "art_back"} : new String[]{"art_front", "art_back"}) {
                writeArt(resolver, bookId + "/languages/en/pages/" + page + "/" + art);
            }
        }
        return bookId;
    }
}
