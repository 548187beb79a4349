package jp.co.prirevia.primebook.contentprovider.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrimebookProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private long insert(Uri uri, ContentValues values) {
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    private ContentValues child(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("birthday", 0L);
        values.put("female", true);
        return values;
    }

    @Test
    public void tableUriQueriesUpdatesAndDeletesTheRowItsSegmentNames() {
        long anna = insert(PrimebookProvider.URI_CHILD, child("Anna"));
        insert(PrimebookProvider.URI_CHILD, child("Ben"));
        Uri annaUri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD, String.valueOf(anna));

        ContentValues rename = new ContentValues();
        rename.put("name", "Hana");
        assertEquals(1, resolver.update(annaUri, rename, null, null));

        Cursor cursor = resolver.query(annaUri, new String[]{"name"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Hana", cursor.getString(0));
        cursor.close();

        assertEquals(1, resolver.delete(annaUri, null, null));
        cursor = resolver.query(PrimebookProvider.URI_CHILD, new String[]{"name"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Ben", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void bookPagesJoinGivesOnePageRowPerPageOfThatBookInOrder() {
        long book = insertBookWithPages("book-a", 3);
        insertBookWithPages("book-b", 2);

        Cursor cursor = resolver.query(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, book + "/pages"),
                new String[]{"page_number"}, null, null, null);
        assertEquals(3, cursor.getCount());
        for (int i = 0; cursor.moveToNext(); i++) {
            assertEquals(i, cursor.getInt(0));
        }
        cursor.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.parse("content://" + PrimebookProvider.AUTHORITY + "/nothing"), null, null, null, null);
    }

    private long insertBookWithPages(String serverId, int pages) {
        ContentValues book = new ContentValues();
        book.put("book_server_id", serverId);
        book.put("cover_image_url", "");
        book.put("add_date", "2026-01-01 00:00:00");
        book.put("broken", false);
        long bookId = insert(PrimebookProvider.URI_RAW_BOOK_TABLE, book);

        ContentValues pack = new ContentValues();
        pack.put("book_id", bookId);
        pack.put("language_id", "en");
        for (String column : new String[]{"bgm_author", "book_title", "book_description", "picture_author",
                "recommanded_age", "story_author", "voice_author"}) {
            pack.put(column, "");
        }
        pack.put("updated_at_server", "2026-01-01 00:00:00");
        pack.put("page_amount", pages);
        long packId = insert(PrimebookProvider.URI_LANGUAGE_PACK, pack);

        // inserted in reverse, so the order comes from the join, not from the insert
        for (int page = pages - 1; page >= 0; page--) {
            ContentValues row = new ContentValues();
            row.put("language_pack_id", packId);
            row.put("page_number", page);
            row.put("server_page_id", serverId + page);
            row.put("server_updated_at", "2026-01-01 00:00:00");
            row.put("subtitle", "");
            insert(PrimebookProvider.URI_PAGES, row);
        }
        return bookId;
    }
}
