package jp.co.prirevia.primebook.contentprovider.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import jp.co.prirevia.primebook.TestBooks;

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

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.parse("content://" + PrimebookProvider.AUTHORITY + "/nothing"), null, null, null, null);
    }
}
