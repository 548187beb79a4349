/*
 * Exercises PrimebookProvider through the app's ContentResolver. A table URI with an id segment
 * acts on that one row. The book/<id>/pages path lists only that book's pages. A language pack
 * without its own page file resolves to the file of the book's "shared" pack. An unmatched path
 * throws. Rows are inserted through the provider, and the insert helper reads the new row id from
 * the last segment of the returned URI.
 */
package jp.co.prirevia.primebook.contentprovider.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import jp.co.prirevia.primebook.TestBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrimebookProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private long insert(Uri uri, ContentValues values) {
        // A returned URI ending in /3 gives 3.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    private ContentValues child(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Only the name is read back later; birthday and female get fixed values.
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
        // No selection is passed and Ben's row exists, yet exactly one row changes, so the id
        // segment alone restricts the update to Anna.
        assertEquals(1, resolver.update(annaUri, rename, null, null));

        Cursor cursor = resolver.query(annaUri, new String[]{"name"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Hana", cursor.getString(0));
        cursor.close();

        // The delete is likewise confined to Anna, which leaves Ben as the only child row.
        assertEquals(1, resolver.delete(annaUri, null, null));
        cursor = resolver.query(PrimebookProvider.URI_CHILD, new String[]{"name"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Ben", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void bookPagesJoinGivesOnePageRowPerPageOfThatBookInOrder() {
        // The second book's two pages must not appear in the join, so the result is three rows
        // numbered 0, 1, 2 in that order.
        long book = TestBooks.insert(resolver, "book-a", 3);
        TestBooks.insert(resolver, "book-b", 2);

        Cursor cursor = resolver.query(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, book + "/pages"),
                new String[]{"page_number"}, null, null, null);
        assertEquals(3, cursor.getCount());
        for (int i = 0; cursor.moveToNext(); i++) {
            assertEquals(i, cursor.getInt(0));
        }
        cursor.close();
    }

    @Test
    public void aPackWithoutItsOwnFileForAPageGetsTheBooksSharedFile() throws IOException {
        long book = TestBooks.insert(resolver, "book-a", 1); // en has its own art files
        // ja gets a pack with no files, and shared gets one whose art file is written below. The
        // empty strings only fill the pack's text columns.
        for (String language : new String[]{"ja", "shared"}) {
            ContentValues pack = new ContentValues();
            pack.put("book_id", book);
            pack.put("language_id", language);
            for (String column : new String[]{"bgm_author", "book_title", "book_description", "picture_author",
                    "recommanded_age", "story_author", "voice_author", "updated_at_server"}) {
                pack.put(column, "");
            }
            pack.put("page_amount", 1);
            insert(PrimebookProvider.URI_LANGUAGE_PACK, pack);
        }
        // Opening and at once closing an output stream on the shared pack's page path leaves an
        // empty art_front file for it.
        resolver.openOutputStream(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE,
                book + "/languages/shared/pages/0/art_front")).close();

        // en resolves to its own art file and ja, having none, to the shared one. Each query
        // returns one row, and the two _data paths must differ.
        String[] files = new String[2];
        for (int i = 0; i < 2; i++) {
            Cursor cursor = resolver.query(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE,
                    book + "/languages/" + (i == 0 ? "en" : "ja") + "/pages/0/art_front"), new String[]{"_data"}, null, null, null);
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            files[i] = cursor.getString(0);
            cursor.close();
        }
        assertNotEquals(files[0], files[1]);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        // The path segment "nothing" matches no provider URI, so the query throws
        // IllegalArgumentException.
        resolver.query(Uri.parse("content://" + PrimebookProvider.AUTHORITY + "/nothing"), null, null, null, null);
    }
}
