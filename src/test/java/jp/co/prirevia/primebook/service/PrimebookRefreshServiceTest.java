package jp.co.prirevia.primebook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.TestBooks;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrimebookRefreshServiceTest {

    private static final String FREE = "52c1e0a00000000000000001";
    private final Context context = RuntimeEnvironment.getApplication();

    private int count(Uri uri, String selection) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void aFreeBookIsDownloadedInTwoLanguagesOntoTheShelfWithItsCover() throws Exception {
        long hana = ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        Preferences.setCurrentChildId(context, hana);

        long book = TestBooks.download(context, FREE, "en", "ja");

        assertEquals(BookWithStateColumns.STATE_DOWNLOADED, BookModel.getBookState(context, book));
        assertEquals(0, count(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE, null));
        assertEquals(3, count(PrimebookProvider.URI_LANGUAGE_PACK, "book_id=" + book));
        assertEquals(true, ChildModel.hasChildBookInShelf(context, hana, book));
        assertEquals(false, BookModel.isBookBroken(context, book));
        assertNotNull(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(
                Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, book + "/cover"))));
    }

    @Test
    public void aBookOnTheDeleteScheduleIsRemovedWithItsFilesAndRows() throws Exception {
        long book = TestBooks.download(context, FREE, "en");
        Cursor files = context.getContentResolver().query(PrimebookProvider.URI_PAGE_FILES, new String[]{"_data"}, null, null, null);
        files.moveToFirst();
        File file = new File(files.getString(0));
        files.close();

        BookModel.addToDeleteSchedule(context, book);
        Robolectric.buildService(PrimebookRefreshService.class, new PrimebookRefreshIntent()).create().startCommand(0, 1);
        for (int i = 0; i < 200 && count(PrimebookProvider.URI_DELETE_SCHEDULE, null) > 0; i++) {
            Thread.sleep(20);
        }

        assertEquals(0, count(PrimebookProvider.URI_RAW_BOOK_TABLE, null));
        assertEquals(0, count(PrimebookProvider.URI_LANGUAGE_PACK, null));
        assertEquals(0, count(PrimebookProvider.URI_PAGES, null));
        assertEquals(0, count(PrimebookProvider.URI_PAGE_FILES, null));
        assertEquals(false, file.exists());
    }
}
