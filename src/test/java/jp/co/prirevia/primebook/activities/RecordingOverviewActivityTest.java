/*
 * Drives the recording overview screen under Robolectric, against a two-page book downloaded for
 * the current child, with a microphone reported and a shadowed media player whose every sound
 * lasts 3 s. Each test opens the activity through open, which waits until the fragment has added
 * the first recording. After that, time only moves when the tests step the main looper by hand
 * through pass, click and answer, so every play, record, rename or delete runs to the state the
 * asserts check. The last test goes through the bookshelf and the book player to check that their
 * recording marks follow what the overview records and deletes.
 */
package jp.co.prirevia.primebook.activities;

import static jp.co.prirevia.primebook.activities.LauncherActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestBooks;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import device.SyncStatusShadow;
import standin.StoreAddress;
import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
public class RecordingOverviewActivityTest {

    @Rule
    public final TestWork work = new TestWork();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Provider id of the book downloaded in the setup, passed as the book_id extra to every
     * activity opened here.
     */
    private long book;

    @Before
    public void aPhoneWithAMicrophoneAndABookTheAppDownloaded() throws Exception {
        // Reports a microphone on the shadow package manager, since the tests record on a device
        // that has one.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // every sound, the book's voice or a recording, lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The new child is made current, so the book, its recordings and the shelf all belong to
        // that child.
        Preferences.setCurrentChildId(context, ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true));
        // two pages, in English and Japanese
        book = TestBooks.download(context, "52c1e0a00000000000000001", "en", "ja");
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span; for
     * example, pass(3100) lets a 3000 ms sound reach its end, with 100 ms to spare.
     */
    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * setup() runs create, start and resume; the first recording is added after that and not at
     * once, so the helper waits until the spinner holds one.
     */
    private ActivityController<RecordingOverviewActivity> open(Intent intent) {
        ActivityController<RecordingOverviewActivity> controller = work.build(RecordingOverviewActivity.class, intent).setup();
        // the fragment adds a first recording for the book
        idleUntil(() -> recordings(controller.get()).getCount() >= 1);
        return controller;
    }

    /**
     * The page extra counts from 0: page 0 is shown as "1/2".
     */
    private RecordingOverviewActivity open(int page) {
        return open(new Intent(context, RecordingOverviewActivity.class).putExtra("book_id", book).putExtra("page", page)).get();
    }

    private static Spinner recordings(Activity activity) {
        return (Spinner) activity.findViewById(R.id.recording_spinner);
    }

    private static String text(Activity activity, int id) {
        View v = activity.findViewById(id);
        // The status view holds its text in an android.R.id.text1 child; every other id passed
        // here is a TextView itself.
        return ((TextView) (id == R.id.recordingStatusView ? v.findViewById(android.R.id.text1) : v)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the work the click posted, so the next assert sees its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void record(Activity activity, long ms) {
        // The record button toggles: the first click starts recording, and the second stops it
        // after ms of looper time.
        click(activity, R.id.record_button);
        pass(ms);
        click(activity, R.id.record_button);
    }

    /** Answers the latest dialog with the button, after typing the name into its field if one is given. */
    private static void answer(String name, int button) {
        // Takes the most recently shown alert; when a name is given, the dialog's custom view must
        // be an EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) shadowOf(dialog).getView()).setText(name);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOverviewShowsEverySpreadMarksRecordedPagesAndOpensAPickedOne() {
        RecordingOverviewActivity activity = open(0);
        // Only page 0 gets a recording, so only the first spread should carry the recorded mark.
        record(activity, 1000);

        // The spread list lives in the sliding menu; idling lets it lay out its rows before they
        // are read.
        activity.getSlidingMenu().showMenu();
        shadowOf(Looper.getMainLooper()).idle();
        ListView grid = (ListView) activity.findViewById(R.id.grid);
        assertEquals(2, grid.getChildCount());
        for (int page = 0; page < 2; page++) {
            View item = grid.getChildAt(page);
            assertNotNull(((ImageView) item.findViewById(R.id.thumbnail_left)).getDrawable());
            assertNotNull(((ImageView) item.findViewById(R.id.thumbnail_right)).getDrawable());
            // Spread 0 was recorded and spread 1 was not, so the mark is VISIBLE for the first and
            // GONE for the second.
            assertEquals(page == 0 ? View.VISIBLE : View.GONE, item.findViewById(R.id.isrecorded).getVisibility());
        }

        // Picking the row at position 1 opens the second spread, which the page number then shows
        // as "2/2".
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", text(activity, R.id.pagenumber));
    }

    @Test
    public void onAPageTheChildListensRecordsPlaysBackAndKeepsUpToThreeRecordings() {
        RecordingOverviewActivity activity = open(0);
        assertEquals("1/2", text(activity, R.id.pagenumber));
        assertEquals("The rabbit looks up.", text(activity, R.id.subtitle));
        assertNotNull(((ImageView) activity.findViewById(R.id.page_image_left)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.page_image_right)).getDrawable());
        // A width above 0 shows that the page image has been laid out as well as given a drawable.
        assertTrue(activity.findViewById(R.id.page_image_left).getWidth() > 0);
        click(activity, R.id.next_page_button);
        assertEquals("2/2", text(activity, R.id.pagenumber));
        // On the last page the next button is disabled.
        assertEquals(false, activity.findViewById(R.id.next_page_button).isEnabled());
        click(activity, R.id.previous_page_button);
        assertEquals("1/2", text(activity, R.id.pagenumber));
        ((Spinner) activity.findViewById(R.id.language_spinner)).setSelection(1); // ja
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("うさぎが そらを みあげます。", text(activity, R.id.subtitle));

        // The book's voice plays for 3 s; once 3100 ms have passed, the status view is hidden
        // again.
        click(activity, R.id.voice);
        assertEquals(context.getString(R.string.mic_reproducing), text(activity, R.id.recordingStatusView));
        pass(3100);
        assertEquals(View.GONE, shown(activity, R.id.recordingStatusView));

        // the status counts down the minute while the recording goes into the file the provider makes for it
        click(activity, R.id.record_button);
        pass(1000);
        // After 1 s of a one-minute limit, the countdown reads 0:58.x or 0:59.x, depending on when
        // the timer ticks, and the share is shown as 2%.
        assertTrue(text(activity, R.id.recordingStatusView).matches("0:5[89]\\.\\d \\(2%\\)"));
        click(activity, R.id.record_button);
        // The provider's recording file row for page 0 holds the path in _data; the file must
        // exist once recording stops.
        try (Cursor file = context.getContentResolver().query(PrimebookProvider.URI_RECORDING_FILES_TABLE,
                new String[]{"_data"}, "page_number=0", null, null)) {
            assertTrue(file.moveToFirst() && new File(file.getString(0)).exists());
        }
        click(activity, R.id.record_play_button);
        assertEquals(context.getString(R.string.mic_reproducing), text(activity, R.id.recordingStatusView));
        pass(3100);

        // Two more named recordings give three in all, and the add button then hides: three is the
        // most a book keeps.
        click(activity, R.id.add_recording_button);
        answer("Second", AlertDialog.BUTTON_POSITIVE);
        click(activity, R.id.add_recording_button);
        answer("Third", AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> recordings(activity).getCount() == 3);
        assertEquals(View.GONE, shown(activity, R.id.add_recording_button));

        // A long click on the spinner opens the rename dialog; the wait ends once the selected row
        // shows the new name.
        recordings(activity).performLongClick();
        answer("Mama", AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> ((TextView) recordings(activity).getSelectedView()).getText().toString().equals("Mama"));
        // A take is recorded under the renamed recording, so its play button appears.
        record(activity, 500);
        assertEquals(View.VISIBLE, shown(activity, R.id.record_play_button));

        activity.deleteRecording(null);
        // The neutral answer deletes only this page's take: the play button hides, but all three
        // recordings stay.
        answer(null, AlertDialog.BUTTON_NEUTRAL); // this page only
        assertEquals(View.GONE, shown(activity, R.id.record_play_button));
        assertEquals(3, recordings(activity).getCount());
        activity.deleteRecording(null);
        // The positive answer deletes the whole recording, which brings the count to two and the
        // add button back.
        answer(null, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> recordings(activity).getCount() == 2);
        assertEquals(View.VISIBLE, shown(activity, R.id.add_recording_button));
    }

    @Test
    public void turningTheDeviceKeepsThePageAndItsRecordings() {
        // The intent form keeps the controller, which recreate needs.
        ActivityController<RecordingOverviewActivity> controller = open(
                new Intent(context, RecordingOverviewActivity.class).putExtra("book_id", book).putExtra("page", 0));
        click(controller.get(), R.id.next_page_button);

        // recreate destroys and rebuilds the activity as a device rotation does; the rebuilt one
        // must show its single recording and stay on the second page.
        controller.recreate();
        RecordingOverviewActivity activity = controller.get();
        idleUntil(() -> recordings(activity).getCount() == 1);
        assertEquals("2/2", text(activity, R.id.pagenumber));
    }

    @Test
    public void theShelfMarkAndThePlayersRecordButtonFollowWhatIsRecorded() throws IOException {
        // the shelf loads the covers from the store
        StoreServer store = StoreServer.start(0, new File("stubs/store/books"));
        StoreAddress.set(store.address());
        try {
            ActivityController<BookshelfActivity2> shelf = work.build(BookshelfActivity2.class, null).setup();
            GridView books = (GridView) shelf.get().findViewById(R.id.grid);
            idleUntil(() -> books.getChildCount() == 1);
            // Before anything is recorded, the book's recording mark on the shelf is hidden.
            assertEquals(View.GONE, books.getChildAt(0).findViewById(R.id.recording).getVisibility());

            books.showContextMenuForChild(books.getChildAt(0));
            // Item 1 of the book's context menu starts the recording overview; the intent it
            // started is fed to open.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // show recordings
            ActivityController<RecordingOverviewActivity> recording = open(shadowOf(shelf.get()).getNextStartedActivity());
            // The shelf is paused and stopped while the overview covers it; restarting and
            // resuming it later is what makes it show the new mark.
            shelf.pause().stop();
            record(recording.get(), 500);
            recording.pause().stop().destroy();
            shelf.restart().resume();
            idleUntil(() -> books.getChildAt(0).findViewById(R.id.recording).getVisibility() == View.VISIBLE);

            shelf.pause().stop();
            ActivityController<BookPlayerActivity> player = work.build(BookPlayerActivity.class,
                    new Intent(context, BookPlayerActivity.class).putExtra("book_id", book)).setup();
            // The player shows its record button once the book has a recording.
            idleUntil(() -> shown(player.get(), R.id.record_book_button) == View.VISIBLE);
            click(player.get(), R.id.record_book_button);
            recording = open(shadowOf(player.get()).getNextStartedActivity());
            player.pause().stop();
            // Deleting the whole recording from an overview opened by the player must hide the
            // player's button and then the shelf's mark.
            recording.get().deleteRecording(null);
            answer(null, AlertDialog.BUTTON_POSITIVE);
            recording.pause().stop().destroy();
            player.restart().resume();
            idleUntil(() -> shown(player.get(), R.id.record_book_button) == View.GONE);
            player.pause().stop().destroy();
            shelf.restart().resume();
            idleUntil(() -> books.getChildAt(0).findViewById(R.id.recording).getVisibility() == View.GONE);
            shelf.pause().stop().destroy(); // its status timer stops on pause
        } finally {
            // The finally block clears the address property and stops the server even when an
            // assert fails, so later tests do not reach a stopped server.
            System.clearProperty(StoreAddress.PROPERTY);
            store.stop();
        }
    }
}
