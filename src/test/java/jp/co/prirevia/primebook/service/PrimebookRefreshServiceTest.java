/*
 * End-to-end tests of the download path. A book is requested, downloaded through DownloadManager
 * and unpacked by the refresh service, then checked in the provider, on the bookshelf screen and
 * on disk. TestWork, a rule, builds activities, while TestBooks runs downloads and service starts.
 * Some tests point store requests at a local StoreServer that serves books from a folder, or at a
 * port where nothing answers, through StoreAddress, and clear its property at the end.
 * DownloadManager works on its own threads, so the tests poll the provider with short sleeps until
 * a state appears or a limit runs out.
 */
package jp.co.prirevia.primebook.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.exercise.download.DownloadManager;

import java.io.File;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestBooks;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.activities.BookPlayerActivity;
import jp.co.prirevia.primebook.activities.BookshelfActivity2;
import jp.co.prirevia.primebook.activities.webview.WebViewInterfaceImpl;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.bookreloadschedule.BookReloadScheduler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StoreAddress;
import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class PrimebookRefreshServiceTest {

    @Rule
    public final TestWork work = new TestWork();

    /**
     * Server id of the book that TestBooks.download fetches in three tests.
     */
    private static final String FREE = "52c1e0a00000000000000001";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The selection is raw SQL passed through to the provider, or null for every row.
     */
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

        // Only en and ja are requested, yet three packs are expected, so the download stores one
        // pack beyond those asked for.
        long book = TestBooks.download(context, FREE, "en", "ja");

        assertEquals(BookWithStateColumns.STATE_DOWNLOADED, BookModel.getBookState(context, book));
        // An empty reload schedule means nothing was left pending for this book.
        assertEquals(0, count(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE, null));
        assertEquals(3, count(PrimebookProvider.URI_LANGUAGE_PACK, "book_id=" + book));
        assertEquals(true, ChildModel.hasChildBookInShelf(context, hana, book));
        assertEquals(false, BookModel.isBookBroken(context, book));
        // The cover is reached through the book/<id>/cover path and must decode as an image.
        assertNotNull(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(
                Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, book + "/cover"))));
    }

    @Test
    public void aBookDownloadedWhileTheShelfWasAwayIsOnItAndOpensInThePlayer() throws Exception {
        Preferences.setCurrentChildId(context, ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true));
        // The shelf is set up and then paused and stopped before the download, so the book must
        // appear when the shelf is restarted rather than at its first load.
        ActivityController<BookshelfActivity2> shelf = work.build(BookshelfActivity2.class, null).setup();
        shelf.pause().stop();

        long book = TestBooks.download(context, FREE, "en");
        // the shelf loads the covers from the store
        StoreServer store = StoreServer.start(0, new File("stubs/store/books"));
        StoreAddress.set(store.address());
        shelf.restart().resume();

        GridView grid = (GridView) shelf.get().findViewById(R.id.grid);
        // Polls at most 300 times, idling the main looper and sleeping 10 ms each time (about 3
        // s), until the grid shows an item.
        for (int i = 0; i < 300 && grid.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, grid.getCount());
        // The grid is measured and laid out at 480×800 so that getChildAt(0) has a view to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        // The click must start BookPlayerActivity with the downloaded book's id in the book_id
        // extra.
        Intent player = shadowOf(shelf.get()).getNextStartedActivity();
        assertEquals(BookPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(book, player.getLongExtra("book_id", -1));
        System.clearProperty(StoreAddress.PROPERTY);
        store.stop();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s). The state read after the loop is returned,
     * so a timeout shows up in the caller's assertion as the last state seen.
     */
    private int waitForState(long book, int state) throws InterruptedException {
        for (int i = 0; i < 500 && BookModel.getBookState(context, book) != state; i++) {
            Thread.sleep(20);
        }
        return BookModel.getBookState(context, book);
    }

    @Test
    public void aFailedDownloadIsShownFailedAndItsRestartBringsTheBook() throws Exception {
        StoreAddress.set("http://127.0.0.1:9"); // no store answers there
        // The book JSON comes from a string resource, and getInternalBookId then maps its server
        // id to the local row id.
        new WebViewInterfaceImpl(context).downloadBook(context.getString(R.string.book_json));
        long book = BookModel.getInternalBookId(context, "51b6f2024fc324516f000027");
        TestBooks.startService(new PrimebookRefreshIntent(), 1);
        assertEquals(BookWithStateColumns.STATE_DOWNLOAD_FAILED, waitForState(book, BookWithStateColumns.STATE_DOWNLOAD_FAILED));
        // the user restarts it once the service is done with the failure
        TestBooks.stopServices();

        StoreServer store = StoreServer.start(0, new File("stubs/store/books"));
        StoreAddress.set(store.address());
        // With the store now answering, restartDownloads starts the service again. Its intent is
        // taken from Robolectric's record of started services and run through TestBooks.
        DownloadUtility.restartDownloads(context, book);
        TestBooks.startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 2);

        assertEquals(BookWithStateColumns.STATE_DOWNLOADED, waitForState(book, BookWithStateColumns.STATE_DOWNLOADED));
        System.clearProperty(StoreAddress.PROPERTY);
        store.stop();
    }

    @Test
    public void aRefreshPassThatHoldsTheOldDownloadsOfARestartedBookLeavesItQueued() throws Exception {
        new WebViewInterfaceImpl(context).downloadBook(context.getString(R.string.book_json));
        long book = BookModel.getInternalBookId(context, "51b6f2024fc324516f000027");
        // A first pass with a plain DownloadManager comes first, so the next pass has the book's
        // download rows to read.
        new BookReloadScheduler(context, new DownloadManager(context)).update();
        // the user restarts the download after the next pass has read the rows
        DownloadManager restartedMeanwhile = new DownloadManager(context) {
            private boolean restarted;

            @Override
            public Cursor query(Query query) {
                if (!restarted) {
                    restarted = true;
                    DownloadUtility.restartDownloads(context, book);
                }
                return super.query(query);
            }
        };
        new BookReloadScheduler(context, restartedMeanwhile).update();

        // The book is expected to stay in DOWNLOADING after the pass that read the rows from
        // before the restart.
        assertEquals(BookWithStateColumns.STATE_DOWNLOADING, BookModel.getBookState(context, book));
    }

    @Test
    public void aBookOnTheDeleteScheduleIsRemovedWithItsFilesAndRows() throws Exception {
        long book = TestBooks.download(context, FREE, "en");
        // The first page file's path is kept so that its removal from disk can be checked after
        // the rows are gone.
        Cursor files = context.getContentResolver().query(PrimebookProvider.URI_PAGE_FILES, new String[]{"_data"}, null, null, null);
        files.moveToFirst();
        File file = new File(files.getString(0));
        files.close();

        BookModel.addToDeleteSchedule(context, book);
        TestBooks.startService(new PrimebookRefreshIntent(), 1);
        // Polls up to 200 times, 20 ms apart (about 4 s), until the delete schedule is empty.
        for (int i = 0; i < 200 && count(PrimebookProvider.URI_DELETE_SCHEDULE, null) > 0; i++) {
            Thread.sleep(20);
        }

        // This is the only book downloaded in the test, so its removal must leave the book, pack,
        // page and page-file tables empty.
        assertEquals(0, count(PrimebookProvider.URI_RAW_BOOK_TABLE, null));
        assertEquals(0, count(PrimebookProvider.URI_LANGUAGE_PACK, null));
        assertEquals(0, count(PrimebookProvider.URI_PAGES, null));
        assertEquals(0, count(PrimebookProvider.URI_PAGE_FILES, null));
        assertEquals(false, file.exists());
    }
}
