/*
 * Exercises the store screen from the launcher on: each test starts a local store server on a free
 * port and opens the store through the launcher's child list and the bookshelf's menu. The
 * catalogue only arrives when sync() runs the app's sync adapter by hand, binding the service that
 * the manifest declares for sync adapters and waiting for its onFinished callback. Helpers read
 * what the laid-out rows and dialogs show (title, price, age icon, languages) and join it into one
 * string to compare against BOOKS, while idleUntil steps the main looper and sleeps briefly so
 * that background downloads can finish. Before each test, laterProcess clears the adapter's static
 * last-sync time so it runs again, and the static filter map is emptied so that filters picked in
 * one test do not carry into the next.
 */
package jp.co.prirevia.primebook.activities.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.activities.BookshelfActivity2;
import jp.co.prirevia.primebook.activities.ChildDelDialog;
import jp.co.prirevia.primebook.activities.LauncherActivity;
import jp.co.prirevia.primebook.activities.MiGraphActivityTest;
import jp.co.prirevia.primebook.activities.store.account.AccountUtilities;
import jp.co.prirevia.primebook.activities.store.billing.util.IabHelper;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.bookstorejson.BookstoreJsonSyncAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import device.SyncStatusShadow;
import standin.StoreAddress;
import store.StoreServer;

/**
 * The store's jobs, from the launcher on, against the store server stand-in on this machine. The
 * screen is tall enough for the store's three rows: the windows lay the lists out, and the tests read
 * what they show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class, qualifiers = "h1600dp")
public class StoreActivityTest {

    /**
     * Builds every activity opened here, through work.build.
     */
    @Rule
    public final TestWork work = new TestWork();

    /**
     * Server id of the free book, used in the download schedule rows and paths checked below.
     */
    private static final String FREE = "52c1e0a00000000000000001";
    /**
     * Server id of the paid book; with the "primebook." prefix, it is the product id used for
     * purchases.
     */
    private static final String PAID = "52c1e0a00000000000000002";
    /**
     * The expected rows in list order, joined by "; ": title, price text, age taken from the icon,
     * then each language label; for example, "The Moon Rabbit Free 3 EN JA".
     */
    private static final String BOOKS = "How to read Free 2 EN; The Moon Rabbit Free 3 EN JA; Counting Stars Not available 5 EN";

    private final Context context = RuntimeEnvironment.getApplication();
    private StoreServer server;

    @Before
    public void startTheStore() throws Exception {
        // Port 0 lets the system pick a free port; the catalogue and covers come from the
        // stubs/store/books directory.
        server = StoreServer.start(0, new File("stubs/store/books"));
        StoreAddress.set(server.address());
        laterProcess();
        // The filter map is static and outlives the activity, so it is emptied for each test.
        MiFilterHelper.sFilter.clear();
    }

    @After
    public void stopTheStore() {
        // Clearing the property before stopping the server keeps later tests from being pointed at
        // a closed port.
        System.clearProperty(StoreAddress.PROPERTY);
        server.stop();
    }

    /** A new process, or an hour later: the adapter's hourly throttle lets the next sync run. */
    private static void laterProcess() throws Exception {
        // The private static sLastSyncDate is reached by reflection; setting it to -1 makes the
        // adapter treat its last sync as long past.
        Field lastSync = BookstoreJsonSyncAdapter.class.getDeclaredField("sLastSyncDate");
        lastSync.setAccessible(true);
        lastSync.setLong(null, -1);
    }

    private static void idleUntil(BooleanSupplier condition) {
        // Runs at most 500 rounds, each of 50 ms of looper time plus 10 ms of real sleep; the
        // sleep gives sync, network and image threads time to post their results. The loop ends as
        // soon as the condition holds, or after about 25 s of looper time, when the assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Launcher, its child Hana, the bookshelf's menu: the store. */
    private StoreActivity openStore() {
        // The child is added before the launcher starts, so the launcher lists it.
        ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        LauncherActivity launcher = work.build(LauncherActivity.class, null).setup().get();
        ListView children = (ListView) launcher.findViewById(android.R.id.list);
        // Waits until the launcher shows one row for each child in the model, then clicks every
        // row whose name matches.
        idleUntil(() -> children.getChildCount() == ChildModel.getChildCount(context));
        for (int i = 0; i < children.getChildCount(); i++) {
            if (text(children.getChildAt(i), R.id.name).equals("Hana")) {
                children.performItemClick(children.getChildAt(i), i, children.getItemIdAtPosition(i));
            }
        }
        // The bookshelf is built from the intent that the child click started, so it opens for
        // that child.
        ActivityController<BookshelfActivity2> shelf = work.build(BookshelfActivity2.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        shadowOf(shelf.get()).clickMenuItem(R.id.menu_book_store);
        Intent store = shadowOf(shelf.get()).getNextStartedActivity();
        // Once the store is started, the shelf is paused and stopped, as it would be when covered
        // by the store.
        shelf.pause().stop();
        return work.build(StoreActivity.class, store).setup().get();
    }

    /** Runs the requested sync as the sync manager does: binds the app's sync service and starts it. */
    private void sync() throws Exception {
        // This is the action that sync adapter services answer to; resolveService finds the app's
        // own service for it, and that class is then built and bound.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(
                context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // The binder that onBind returns is wrapped as an ISyncAdapter, so startSync is called as
        // it would be across processes.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(service, intent).create().get().onBind(intent));
        // Counted down by onFinished, so the wait below ends only when the adapter reports that
        // the sync is done.
        CountDownLatch finished = new CountDownLatch(1);
        Account account = AccountUtilities.createSyncAccount(context);
        // Marks the sync active for this account and authority while it runs; it is set back to
        // inactive once it finishes, so the store can see the sync start and end.
        SyncStatusShadow.setActive(account, AccountUtilities.AUTHORITY, true);
        // the sync manager runs in the system's process
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, AccountUtilities.AUTHORITY, account, new Bundle());
        idleUntil(() -> finished.getCount() == 0);
        SyncStatusShadow.setActive(account, AccountUtilities.AUTHORITY, false);
        // Idling after the status change runs whatever the store posts in response to the finished
        // sync.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Age icons in order, so the icon at index i stands for age i + 1.
     */
    private static final int[] AGES = {R.drawable.ic_age1, R.drawable.ic_age2, R.drawable.ic_age3,
            R.drawable.ic_age4, R.drawable.ic_age5, R.drawable.ic_age6};

    /**
     * Maps the drawable's resource id back to an age; for example, ic_age3 at index 2 gives 3, and
     * an icon outside the table gives 0.
     */
    private static int age(ImageView image) {
        int shown = shadowOf(image.getDrawable()).getCreatedFromResId();
        for (int age = 1; age <= AGES.length; age++) {
            if (AGES[age - 1] == shown) {
                return age;
            }
        }
        return 0;
    }

    /** Title, price, age and languages of each row, once the list shows this many with their prices. */
    private String shownBooks(StoreActivity store, int count) {
        // Prices are filled in after the rows appear, so the wait needs every laid-out row to show
        // a price. Both the laid-out rows and the adapter must also hold exactly count, which
        // rules out a list that is still being filtered.
        ListView list = (ListView) store.findViewById(R.id.store_list);
        idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (text(list.getChildAt(i), R.id.storeItemBookPrice).isEmpty()) {
                    return false;
                }
            }
            return list.getChildCount() == count && list.getAdapter().getCount() == count;
        });
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < count; i++) {
            View row = list.getChildAt(i);
            // The first row gets no separator; each later one is preceded by "; ".
            shown.append(i == 0 ? "" : "; ").append(text(row, R.id.storeItemBookTitle)).append(" ")
                    .append(text(row, R.id.storeItemBookPrice)).append(" ")
                    .append(age((ImageView) row.findViewById(R.id.storeItemBookRecommendedAge)));
            ViewGroup languages = (ViewGroup) row.findViewById(R.id.storeItemBookSupportedLanguages);
            for (int j = 0; j < languages.getChildCount(); j++) {
                shown.append(" ").append(((TextView) languages.getChildAt(j)).getText());
            }
        }
        return shown.toString();
    }

    /** Picks the spinner's row showing this item (null: the title row, no filter). */
    private static void select(StoreActivity store, int spinnerId, String item) {
        Spinner spinner = (Spinner) store.findViewById(spinnerId);
        // Position 0 is the title row that means no filter, so the scan starts at 1. If several
        // rows match, the last match wins.
        int position = 0;
        for (int i = 1; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                position = i;
            }
        }
        // A named item must be found, since picking position 0 by accident would silently drop the
        // filter.
        assertTrue(item, item == null || position > 0);
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the book's row: its details dialog's views. */
    private View details(StoreActivity store, String title) {
        ListView list = (ListView) store.findViewById(R.id.store_list);
        // Clicks each row with that title, then finds the details dialog by its fragment tag and
        // returns its decor view, so findViewById reaches the dialog's views.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.storeItemBookTitle).equals(title)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) store.getSupportFragmentManager().findFragmentByTag(BookDetailDialog.FRAGMENT_TAG))
                .getDialog().getWindow().getDecorView();
    }

    private String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns the message of the latest alert, or null when no alert has been shown.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void theCatalogueIsSyncedAndListed() throws Exception {
        StoreActivity store = openStore();
        // the sync that the store requested is still pending: the empty store waits for it
        assertFalse(store.isFinishing());
        // The progress layout stays visible until the sync has run.
        assertEquals(View.VISIBLE, store.findViewById(R.id.store_progress_layout).getVisibility());

        sync();

        assertEquals(BOOKS, shownBooks(store, 3));
        assertEquals(View.GONE, store.findViewById(R.id.store_progress_layout).getVisibility());
        // Row 1 is The Moon Rabbit; the wait ends once its cover has been decoded into a bitmap.
        ImageView cover = (ImageView) ((ListView) store.findViewById(R.id.store_list)).getChildAt(1)
                .findViewById(R.id.storeItemBookCoverImageView);
        // the cover, as the store serves it
        idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
    }

    @Test
    public void theListIsFilteredByMiCategoryAgeLanguageAndGenre() throws Exception {
        StoreActivity store = openStore();
        sync();
        shownBooks(store, 3);

        // The logic and math category leaves only Counting Stars.
        select(store, R.id.mission_category_spinner, context.getString(R.string.graph_mi_logicmath));
        assertEquals("Counting Stars Not available 5 EN", shownBooks(store, 1));
        // Each filter is reset to the title row before the next one is set, so each is tested
        // alone; with all of them reset, all three books come back.
        select(store, R.id.mission_category_spinner, null);
        select(store, R.id.reccomended_age_spinner, "3");
        assertEquals("The Moon Rabbit Free 3 EN JA", shownBooks(store, 1));
        select(store, R.id.reccomended_age_spinner, null);
        select(store, R.id.language_spinner, "ja");
        assertEquals("The Moon Rabbit Free 3 EN JA", shownBooks(store, 1));
        select(store, R.id.language_spinner, null);
        select(store, R.id.genre_spinner, "Guide");
        assertEquals("How to read Free 2 EN", shownBooks(store, 1));
        select(store, R.id.genre_spinner, null);
        assertEquals(BOOKS, shownBooks(store, 3));
    }

    @Test
    public void theFiltersComeBackOnTheNextVisitAndNothingSelectedDropsOnlyItsOwn() throws Exception {
        StoreActivity store = openStore();
        sync();
        select(store, R.id.reccomended_age_spinner, "3");
        select(store, R.id.language_spinner, "ja");

        // A second store activity with no intent gets age 3 and ja back from the saved filters,
        // and lists only the book that matches both.
        StoreActivity again = work.build(StoreActivity.class, null).setup().get();
        assertEquals("3", ((Spinner) again.findViewById(R.id.reccomended_age_spinner)).getSelectedItem());
        assertEquals("ja", ((Spinner) again.findViewById(R.id.language_spinner)).getSelectedItem());
        assertEquals("The Moon Rabbit Free 3 EN JA", shownBooks(again, 1));

        select(again, R.id.genre_spinner, "Animals");
        Spinner languages = (Spinner) again.findViewById(R.id.language_spinner);
        // Calling onNothingSelected for the language spinner must remove only the language key;
        // the genre picked as "Animals" stays, stored in lower case.
        languages.getOnItemSelectedListener().onNothingSelected(languages);
        assertEquals(false, MiFilterHelper.sFilter.containsKey(MiFilterHelper.FILTER_LANGUAGE));
        assertEquals("animals", MiFilterHelper.sFilter.get(MiFilterHelper.FILTER_GENRE));
    }

    @Test
    public void aBookShowsItsDetails() throws Exception {
        StoreActivity store = openStore();
        sync();
        shownBooks(store, 3);

        View dialog = details(store, "The Moon Rabbit");

        assertEquals("The Moon Rabbit", text(dialog, R.id.storeDetailsTitle));
        assertEquals("A rabbit on the moon sings to the stars.", text(dialog, R.id.storeDetailsDescription));
        // Credits, one per line, each ending in a newline.
        assertEquals("Voice (English): Hana Hayashi\nVoice (Japanese): 林はな\nMusic: Yui Ito\nPictures: Ken Sato\n"
                + "Voice: 林はな\n", text(dialog, R.id.storeDetailsAuthors));
        assertEquals(3, age((ImageView) dialog.findViewById(R.id.storeItemBookRecommendedAge)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.store_details_mi_music).getVisibility());
        // A free book hides the purchase button; instead there is one download button per
        // language, in order.
        assertEquals(View.GONE, dialog.findViewById(R.id.storePurchaseButton).getVisibility());
        ViewGroup downloads = (ViewGroup) dialog.findViewById(R.id.store_details_downloadButtons);
        assertEquals("English", ((Button) downloads.getChildAt(0)).getText().toString());
        assertEquals("日本語", ((Button) downloads.getChildAt(1)).getText().toString());
    }

    @Test
    public void buyingAPaidBookEndsUnpaidAndAnOwnedButUnsignedPurchaseIsRefused() throws Exception {
        StoreActivity store = openStore();
        sync();
        shownBooks(store, 3);
        View dialog = details(store, "Counting Stars");
        Button buy = (Button) dialog.findViewById(R.id.storePurchaseButton);
        // Without a billing price, the button shows the price as unknown.
        assertEquals("Get it (Price unknown)", buy.getText().toString());

        buy.performClick();
        // The first click shows the child_only alert, and its positive button lets the purchase go
        // on.
        assertEquals(context.getString(R.string.child_only), latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no purchase made, the flow ends with the store's purchasing error followed by the
        // description for a user-cancelled result.
        String unpaid = context.getString(R.string.store_error_purchasing)
                + store.getResponseDescFromResources(IabHelper.IABHELPER_USER_CANCELLED);
        idleUntil(() -> unpaid.equals(latestAlert()));
        // the analytics event names the book that the buy dialog was for
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.equals("logEvent Book buy dialog {productId=primebook." + PAID + "}")));

        // owned under the product id the store lists; there is no key to verify its signature
        IabHelper.ownForTest("primebook." + PAID, "");
        buy.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> context.getString(R.string.store_verification_failed).equals(latestAlert()));
    }

    @Test
    public void aFreeBookIsDownloadedInALanguage() throws Exception {
        StoreActivity store = openStore();
        sync();
        shownBooks(store, 3);
        Button japanese = (Button) ((ViewGroup) details(store, "The Moon Rabbit")
                .findViewById(R.id.store_details_downloadButtons)).getChildAt(1);

        japanese.performClick();

        // The button is disabled once the download has been scheduled.
        idleUntil(() -> !japanese.isEnabled());
        // The schedule rows are sorted by type: type 0 is the shared archive and type 1 is the
        // Japanese one, each with the URL it is fetched from.
        Cursor schedule = context.getContentResolver().query(PrimebookProvider.URI_RELOAD_BOOK_SCHEDULE,
                new String[]{"book_id", "language", "type", "content"}, null, null, "type");
        assertEquals(2, schedule.getCount());
        schedule.moveToFirst();
        assertEquals(FREE + " shared 0 https://store.example/m/books/" + FREE + "/shared.zip", row(schedule));
        schedule.moveToNext();
        assertEquals(FREE + " ja 1 https://store.example/m/books/" + FREE + "/ja.zip", row(schedule));
        schedule.close();
        // The child's books query must show the free book in the downloading state.
        Cursor shelf = context.getContentResolver().query(PrimebookProvider.URI_CHILD.buildUpon()
                .appendPath(Preferences.getCurrentChildId(context) + "").appendPath("books").build(),
                new String[]{"book_server_id", "state"}, null, null, null);
        assertTrue(shelf.moveToFirst());
        assertEquals(FREE + " " + BookWithStateColumns.STATE_DOWNLOADING, row(shelf));
        shelf.close();
        // Scheduling the download starts the refresh service.
        assertEquals(new ComponentName(context, "jp.co.prirevia.primebook.service.PrimebookRefreshService"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
    }

    private static String row(Cursor cursor) {
        // Joins every column of the current row, read as strings and separated by single spaces.
        StringBuilder row = new StringBuilder(cursor.getString(0));
        for (int i = 1; i < cursor.getColumnCount(); i++) {
            row.append(" ").append(cursor.getString(i));
        }
        return row.toString();
    }

    @Test
    public void aSecondSyncThatIsUnchangedOrFailsKeepsTheList() throws Exception {
        StoreActivity store = openStore();
        sync();
        shownBooks(store, 3);
        // The etag is saved from the first sync, so the next one can find that the catalogue has
        // not changed.
        String etag = Preferences.getBookstoreJsonEtag(context);

        laterProcess();
        sync();
        // An unchanged second sync keeps both the etag and the list.
        assertEquals(etag, Preferences.getBookstoreJsonEtag(context));
        assertEquals(BOOKS, shownBooks(store, 3));

        // With the server stopped, the third sync fails, yet the store stays open and keeps its
        // three rows.
        server.stop();
        laterProcess();
        sync();
        assertFalse(store.isFinishing());
        assertEquals(BOOKS, shownBooks(store, 3));
    }

    @Test
    public void anotherChildIsDeletedFromTheStore() {
        long ken = ChildModel.addChild(context, "Ken", new GregorianCalendar(2019, 0, 1), false);
        StoreActivity store = openStore();

        // Deleting the second child from the store leaves one child, and the store stays open.
        ChildDelDialog.getInstance(store, ken).show(store.getSupportFragmentManager(), "child_del_dialog");
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) store.getSupportFragmentManager().findFragmentByTag("child_del_dialog")).getDialog()
                .findViewById(R.id.dialog_button_ok).performClick();

        assertEquals(1, ChildModel.getChildCount(context));
        assertFalse(store.isFinishing());
    }

    @Test
    public void theShownChildIsEditedFromTheStoresSidebar() {
        StoreActivity store = openStore();
        // This menu item opens the sidebar, whose child list has one row; renaming that child
        // there must update the title bar.
        shadowOf(store).clickMenuItem(R.id.menu_child_add);
        ListView children = (ListView) store.findViewById(android.R.id.list);
        idleUntil(() -> children.getChildCount() == 1);
        MiGraphActivityTest.renameInTheSidebar(children, 0, "Hanako");

        assertFalse(store.isFinishing());
        // The title is the store's template filled with the new name plus the suffix the test
        // appends.
        assertEquals(String.format(context.getString(R.string.title_template_book_store), "Hanakoちゃん"),
                text(store.getActionBar().getCustomView(), R.id.title));
    }
}
