/*
 * Robolectric tests for downloaded books on the shelf and in the download history, run against a
 * local store server that serves books from stubs/store/books. Each test makes Hana the current
 * child and puts books in place through TestBooks or the web view bridge's downloadBook. It then
 * opens the shelf with StoreAddress pointing at the server and waits for the grid to fill. Helpers
 * lay views out at 480x800 so the grid and lists have child views to click, pick context-menu and
 * popup items, and poll a book's state. After each test the services stop, the address property is
 * cleared and the server stops.
 */
package jp.co.prirevia.primebook.activities;

import static jp.co.prirevia.primebook.activities.LauncherActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestBooks;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.activities.webview.WebViewInterfaceImpl;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.PrimebookRefreshIntent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StoreAddress;
import store.StoreServer;

/** Downloaded books on the shelf and in the download history, as the user handles them. */
@RunWith(RobolectricTestRunner.class)
public class BookshelfDownloadsTest {

    @Rule
    public final TestWork work = new TestWork();

    /**
     * Store id of the book most tests download; the store is opened with it as extra_book_id when
     * a broken book is redownloaded.
     */
    private static final String FREE = "52c1e0a00000000000000001";
    private final Context context = RuntimeEnvironment.getApplication();
    private long hana;
    private StoreServer store;
    private BookshelfActivity2 shelf;
    private GridView grid;

    @Before
    public void startStore() throws Exception {
        hana = ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        Preferences.setCurrentChildId(context, hana);
        // the shelf loads the covers from the store
        store = StoreServer.start(0, new File("stubs/store/books"));
    }

    @After
    public void stopStore() throws InterruptedException {
        // Services stop first, then the address property is cleared so no later test inherits it,
        // then the server stops.
        TestBooks.stopServices();
        System.clearProperty(StoreAddress.PROPERTY);
        store.stop();
    }

    private void openShelf(int books) {
        // Setting the address here, after any earlier StoreAddress.set, is why the failed-download
        // test's retry reaches this server although its first attempt went to an address with no
        // store.
        StoreAddress.set(store.address());
        shelf = work.build(BookshelfActivity2.class, null).setup().get();
        grid = (GridView) shelf.findViewById(R.id.grid);
        idleUntil(() -> grid.getCount() == books);
        layout(grid);
    }

    /**
     * A fixed 480x800 layout makes the adapter views create the child views that getChildAt
     * returns.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /**
     * Queries only the _id column and counts the rows at the URI.
     */
    private int count(Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Long-presses the first book on the shelf and picks this item of its context menu. */
    private void contextMenu(int title) {
        // The long press opens the context menu as an AlertDialog; its list is laid out so rows
        // exist, and any row whose text equals the title is clicked.
        assertTrue(grid.getChildAt(0).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        layout(items);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(context.getString(title))) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickBook() {
        layout(grid);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForState(long book, int state) throws InterruptedException {
        // Polls up to 500 times, idling and sleeping 20 ms each (about 10 seconds), since
        // downloads run on other threads; the assert then fails with the last state seen.
        for (int i = 0; i < 500 && BookModel.getBookState(context, book) != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(state, BookModel.getBookState(context, book));
    }

    @Test
    public void removeFromDeviceTakesTheBookOffTheShelf() throws Exception {
        long book = TestBooks.download(context, FREE, "en");
        openShelf(1);

        // The context menu's remove item is expected to empty the grid and take the book off
        // Hana's shelf.
        contextMenu(R.string.label_menu_remove_book);

        idleUntil(() -> grid.getCount() == 0);
        assertFalse(ChildModel.hasChildBookInShelf(context, hana, book));
    }

    /** Clicks the first row of the download history, then this item of its popup. */
    private void historyPopup(int item) {
        // The history row opens a popup like the child list's; the item is its index among the
        // popup's children.
        ListView history = (ListView) shelf.findViewById(android.R.id.list);
        history.performItemClick(history.getChildAt(0), 0, history.getItemIdAtPosition(0));
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDownloadHistoryPutsABookOnEachShelfAndDeletesIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long ken = ChildModel.addChild(context, "Ken", new GregorianCalendar(2019, 0, 1), false);
        long book = TestBooks.download(context, FREE, "en");
        openShelf(1);
        shadowOf(shelf).clickMenuItem(R.id.menu_download_history);
        ListView history = (ListView) shelf.findViewById(android.R.id.list);
        idleUntil(() -> history.getCount() == 1);
        layout(history);

        // After items 1 and then 0 on the one history row, Ken's shelf holds the book while Hana's
        // shelf and grid are empty.
        historyPopup(1);
        historyPopup(0);
        idleUntil(() -> ChildModel.hasChildBookInShelf(context, ken, book) && grid.getCount() == 0);
        assertFalse(ChildModel.hasChildBookInShelf(context, hana, book));

        // The page file's path is read before deleting, so its removal from disk can be checked
        // afterwards.
        Cursor files = context.getContentResolver().query(PrimebookProvider.URI_PAGE_FILES, new String[]{"_data"}, null, null, null);
        files.moveToFirst();
        File file = new File(files.getString(0));
        files.close();
        // Item 2 opens the delete dialog; its button starts a service intent that the test runs
        // itself, and once the delete schedule is empty every table holding the book must be empty
        // and the file gone.
        historyPopup(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.bookdeletebutton).performClick();
        TestBooks.startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 1);
        idleUntil(() -> count(PrimebookProvider.URI_DELETE_SCHEDULE) == 0 && history.getCount() == 0);
        assertEquals(0, count(PrimebookProvider.URI_RAW_BOOK_TABLE));
        assertEquals(0, count(PrimebookProvider.URI_PAGE_FILES));
        assertEquals(0, count(PrimebookProvider.URI_LANGUAGE_PACK));
        assertEquals(0, count(PrimebookProvider.URI_BOOKSHELF_CONTAINS_BOOK));
        assertFalse(file.exists());
    }

    @Test
    public void aBrokenBookOffersItsRedownloadInTheStore() throws Exception {
        TestBooks.download(context, FREE, "en");
        Cursor files = context.getContentResolver().query(PrimebookProvider.URI_PAGE_FILES, new String[]{"_data"}, null, null, null);
        files.moveToFirst();
        // Deleting one page file leaves the book on the shelf but incomplete; clicking it shows a
        // dialog whose OK opens the store at this book.
        assertTrue(new File(files.getString(0)).delete());
        files.close();
        openShelf(1);

        clickBook();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();

        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(StoreActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FREE, started.getStringExtra("extra_book_id"));
    }

    @Test
    public void aFailedDownloadIsMarkedOnTheShelfAndItsRedownloadBringsTheBook() throws Exception {
        StoreAddress.set("http://127.0.0.1:9"); // no store answers there
        // The bridge queues the book described by the book_json resource; its internal id is then
        // looked up by its store id.
        new WebViewInterfaceImpl(context).downloadBook(context.getString(R.string.book_json));
        long book = BookModel.getInternalBookId(context, "51b6f2024fc324516f000027");
        // The refresh service's download goes to the address set above, so the book ends in the
        // failed state.
        TestBooks.startService(new PrimebookRefreshIntent(), 1);
        waitForState(book, BookWithStateColumns.STATE_DOWNLOAD_FAILED);
        openShelf(1);
        View failed = grid.getChildAt(0).findViewById(R.id.download_failed);
        View progress = grid.getChildAt(0).findViewById(R.id.download_progress);
        // The cell shows the failed mark, and its progress view also comes to show.
        assertTrue(failed.isShown());
        idleUntil(progress::isShown);

        clickBook();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        // The dialog's OK starts a service intent, which the test runs with
        // TestBooks.startService.
        TestBooks.startService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 2);

        // This retry reaches the real server, because openShelf pointed StoreAddress back at it.
        waitForState(book, BookWithStateColumns.STATE_DOWNLOADED);
        idleUntil(() -> !grid.getChildAt(0).findViewById(R.id.download_failed).isShown());
        // Clicks again until one starts an activity, since the cell may lag behind the new state;
        // the reader gets the internal id as book_id.
        idleUntil(() -> {
            clickBook();
            return shadowOf(shelf).peekNextStartedActivity() != null;
        });
        assertEquals(book, shadowOf(shelf).getNextStartedActivity().getLongExtra("book_id", -1));
    }

    @Test
    public void restartDownloadStartsARunningDownloadAnew() throws Exception {
        // a store that takes the requests and never answers: the downloads keep running
        List<Socket> held = new ArrayList<>();
        // Listens on loopback with a backlog of 10; each accept gives up after 10 seconds.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(10000);
            StoreAddress.set("http://127.0.0.1:" + silent.getLocalPort());
            new WebViewInterfaceImpl(context).downloadBook(context.getString(R.string.book_json));
            long book = BookModel.getInternalBookId(context, "51b6f2024fc324516f000027");
            TestBooks.startService(new PrimebookRefreshIntent(), 1);
            // Accepts connections, reads only each request's first line and keeps the socket open;
            // the loop ends once two requests have named a .zip, so both downloads are stalled
            // mid-way.
            for (int zips = 0; zips < 2; ) {
                held.add(silent.accept());
                String request = new BufferedReader(new InputStreamReader(held.get(held.size() - 1).getInputStream())).readLine();
                zips += request.contains(".zip") ? 1 : 0;
            }
            openShelf(1);

            // Restarting from the context menu begins the download anew, and with openShelf's
            // address the new attempt completes.
            contextMenu(R.string.label_menu_restart_download);

            waitForState(book, BookWithStateColumns.STATE_DOWNLOADED);
        } finally {
            // The held sockets close only here, so the first downloads stay stalled for the whole
            // test.
            for (Socket socket : held) {
                socket.close();
            }
        }
    }
}
