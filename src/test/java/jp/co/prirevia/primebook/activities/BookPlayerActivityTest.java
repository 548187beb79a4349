/*
 * Robolectric tests of the book player, each run on a child made the current one and a sample book
 * downloaded in English and Japanese through the app's own download path. open() builds the
 * activity through the TestWork rule, reports window focus and waits until the page loading ends.
 * The touch helpers send synthetic finger gestures through the root view and then run the main
 * looper. Tests drive the shadow media players and the looper clock with VOICE_MS, and reuse the
 * controller field for later lifecycle calls.
 */
package jp.co.prirevia.primebook.activities;

import static jp.co.prirevia.primebook.activities.LauncherActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestBooks;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.model.MiScoreModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The activity, the provider and the media players all run under Robolectric's shadows inside the
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BookPlayerActivityTest {

    /**
     * Activities are built through this rule's build method rather than through Robolectric
     * directly.
     */
    @Rule
    public final TestWork work = new TestWork();

    /**
     * The length in milliseconds that the shadow media player reports for every source (see
     * bookOnTheShelf), so idling the looper this long lets a page's voice play to its end.
     */
    private static final int VOICE_MS = 2000;
    /**
     * The expected English story text of page 0 and page 1; turnTo indexes it by page, so only 0
     * and 1 are valid pages there.
     */
    private static final String[] PAGES = {"The rabbit looks up.", "What does the rabbit do?"};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Id of the child row made in setup; count() filters the score tables on it.
     */
    private long child;
    private long book;
    /**
     * Controller of the player that was opened last; tests use it to pause, stop, restart or
     * destroy that player.
     */
    private ActivityController<BookPlayerActivity> controller;

    @Before
    public void bookOnTheShelf() throws Exception {
        // Every media source gets duration VOICE_MS and a preparation delay of 0, so players
        // become ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VOICE_MS, 0));
        // Calendar months are zero-based, so month 3 is April; the child becomes current so the
        // player and the stored scores belong to it.
        child = ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        Preferences.setCurrentChildId(context, child);
        // Returns only once the book is downloaded and its cover schedule is empty, so every test
        // starts with both language packs installed.
        book = TestBooks.download(context, "52c1e0a00000000000000001", "en", "ja");
    }

    /** The player as the shelf opens it, once it has loaded its pages and has the focus. */
    private BookPlayerActivity open() {
        controller = work.build(BookPlayerActivity.class,
                new Intent(context, BookPlayerActivity.class).putExtra("book_id", book)).setup();
        controller.windowFocusChanged(true);
        BookPlayerActivity player = controller.get();
        // The hidden progress bar marks the pages as loaded; idleUntil keeps running the looper
        // until the condition holds.
        idleUntil(() -> player.findViewById(R.id.player_progress_bar).getVisibility() == View.GONE);
        return player;
    }

    /**
     * Builds one event at x pixels from the view's left edge and at its vertical middle, in window
     * coordinates, and dispatches it from the root so the hierarchy routes it as a real touch;
     * every event of one gesture must share the same down time.
     */
    private static void touch(View v, long down, int action, float x) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + v.getHeight() / 2f, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger across the view. */
    private static void swipe(View v, boolean left) {
        long down = SystemClock.uptimeMillis();
        // For a 1000 px wide view, a left swipe runs from 850 to 150 and a right swipe from 150 to
        // 850.
        float from = v.getWidth() * (left ? 0.85f : 0.15f);
        float to = v.getWidth() * (left ? 0.15f : 0.85f);
        touch(v, down, MotionEvent.ACTION_DOWN, from);
        // Ten moves, each 10 ms after the last and i/10 of the way; for instance i = 5 on 850 to
        // 150 gives 500. The sleeps advance the clock so the gesture has a speed.
        for (int i = 1; i <= 10; i++) {
            SystemClock.sleep(10);
            touch(v, down, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10);
        }
        touch(v, down, MotionEvent.ACTION_UP, to);
        // Runs the callbacks the gesture posted, such as the page turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger held on the middle of the view for that long. */
    private static void hold(View v, long ms) {
        long down = SystemClock.uptimeMillis();
        touch(v, down, MotionEvent.ACTION_DOWN, v.getWidth() / 2f);
        // Advancing the clock while the finger is down lets long-press timers fire: 10 ms is a
        // short press, 4000 ms a long hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        touch(v, down, MotionEvent.ACTION_UP, v.getWidth() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(BookPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static boolean checked(BookPlayerActivity player, int id) {
        return ((CompoundButton) player.findViewById(id)).isChecked();
    }

    private void turnTo(BookPlayerActivity player, int page) {
        // Waits for both the curl index and the story text, since the text is posted apart from
        // the page turn.
        idleUntil(() -> player.mCurlView.getCurrentIndex() == page && text(player, R.id.story_text).equals(PAGES[page]));
    }

    /**
     * Counts all rows of the table that belong to this child.
     */
    private int count(android.net.Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, "child_id=" + child, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void readsThePagesInOrderWithVoiceMusicAndAutoplay() {
        BookPlayerActivity player = open();

        assertEquals(PAGES[0], text(player, R.id.story_text));
        assertFalse(player.findViewById(R.id.player_layout_last_page).isShown());
        assertTrue(player.voicePlayer.isPlaying());
        assertTrue(player.bgmPlayer.isPlaying());

        // A left swipe turns forward and a right swipe turns back.
        swipe(player.mCurlView, true);
        turnTo(player, 1);
        swipe(player.mCurlView, false);
        turnTo(player, 0);
        // the voice ends and autoplay turns the page, whose voice plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VOICE_MS));
        turnTo(player, 1);
        assertTrue(player.voicePlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VOICE_MS));
        // Once the last page's voice ends, autoplay moves on to the last-page layout.
        idleUntil(() -> player.findViewById(R.id.player_layout_last_page).isShown());
    }

    @Test
    public void theMenuOpensBeforeThePagesAreLoaded() {
        // the spinners tell their listeners of the selection at their first layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // While this block holds the local provider's monitor, the player is set up and its menu
        // opened; the pages can load only after the block ends.
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(PrimebookProvider.AUTHORITY)) {
            BookPlayerActivity player;
            // another query holds the provider, so the pages load only after the menu is opened
            synchronized (client.getLocalContentProvider()) {
                controller = work.build(BookPlayerActivity.class,
                        new Intent(context, BookPlayerActivity.class).putExtra("book_id", book)).setup();
                controller.windowFocusChanged(true);
                player = controller.get();
                player.findViewById(R.id.show_preferences).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Closing the menu again before the pages have loaded.
            player.findViewById(R.id.hide_preferences).performClick();
            // the page's text is posted from the loading thread, which may come after the voice starts
            idleUntil(() -> player.voicePlayer != null && player.voicePlayer.isPlaying()
                    && PAGES[0].equals(text(player, R.id.story_text)));
        } finally {
            // Cleared so later tests get Robolectric's default spinner behaviour.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    @Test
    public void theOptionsAreKeptForTheBook() {
        BookPlayerActivity player = open();
        player.findViewById(R.id.show_preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner story = player.findViewById(R.id.story_lang);
        // One entry for each downloaded language.
        assertEquals(2, story.getCount());
        assertEquals(2, ((Spinner) player.findViewById(R.id.voice_lang)).getCount());

        // Both clicks turn an option off: the checks below find music stopped and autoplay
        // unchecked.
        player.findViewById(R.id.check_bgm).performClick();
        player.findViewById(R.id.check_autoplay).performClick();
        ((SeekBar) player.findViewById(R.id.seek_voice_volume)).setProgress(40);
        // Position 1 picks the other language, whose text the wait below expects.
        story.setSelection(1);
        ((Spinner) player.findViewById(R.id.voice_lang)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        player.findViewById(R.id.hide_preferences).performClick();
        idleUntil(() -> text(player, R.id.story_text).equals("うさぎが そらを みあげます。"));
        assertFalse(player.bgmPlayer.isPlaying());
        // Destroying the first player makes the second open read the options stored for the book.
        controller.pause().stop().destroy();

        BookPlayerActivity again = open();
        assertEquals("うさぎが そらを みあげます。", text(again, R.id.story_text));
        assertFalse(again.bgmPlayer.isPlaying());
        assertFalse(checked(again, R.id.check_autoplay));
        assertEquals(40, ((SeekBar) again.findViewById(R.id.seek_voice_volume)).getProgress());
        assertEquals(1, ((Spinner) again.findViewById(R.id.voice_lang)).getSelectedItemPosition());
        // With autoplay off the page stays at 0 after the voice has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VOICE_MS));
        assertEquals(0, again.mCurlView.getCurrentIndex());
    }

    @Test
    public void comingBackToThePlayerReleasesItsOldMusicPlayer() {
        BookPlayerActivity player = open();
        MediaPlayer music = player.bgmPlayer;
        // Runs the stop and restart cycle that reloads the player and its music.
        controller.pause().stop().restart().resume();
        // the reload has ended once the voice plays again: the music starts before it
        idleUntil(() -> player.bgmPlayer != music && player.bgmPlayer.isPlaying()
                && player.voicePlayer != null && player.voicePlayer.isPlaying());
        // The old music player must be released, which the shadow reports as state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void aQuestionStoresTheChosenOptionAndItsScoresButNotASkip() {
        BookPlayerActivity player = open();
        // Turns questions on, so turning forward from the last story page shows the question
        // dialog.
        player.findViewById(R.id.check_question).performClick();
        swipe(player.mCurlView, true);
        turnTo(player, 1);

        // The first round continues with no option chosen and must store nothing; the second picks
        // "Sing along", which adds two score rows and one chosen-option row.
        for (boolean answer : new boolean[]{false, true}) {
            swipe(player.mCurlView, true);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("What would you do?", ((TextView) dialog.findViewById(R.id.pause_quest_question)).getText().toString());
            RadioGroup options = dialog.findViewById(R.id.pause_quest_options);
            assertEquals(2, options.getChildCount());
            for (int i = 0; answer && i < options.getChildCount(); i++) {
                if (((TextView) options.getChildAt(i)).getText().equals("Sing along")) {
                    options.getChildAt(i).performClick();
                }
            }
            dialog.findViewById(R.id.dialog_continue).performClick();
            idleUntil(() -> player.findViewById(R.id.player_layout_last_page).isShown()
                    && count(PrimebookProvider.URI_MI_SCORE) == (answer ? 2 : 0));
            assertEquals(answer ? 1 : 0, count(PrimebookProvider.URI_CHILD_CHOOSES_OPTION));
            // A right swipe on the last-page layout goes back to page 1 for the next round.
            swipe(player.findViewById(R.id.player_layout_last_page), false);
            turnTo(player, 1);
        }
        // what the MI chart reads
        Map<String, Float> mi = MiScoreModel.getMiScore(context, child, new Date(System.currentTimeMillis() + 2000));
        assertEquals(3f, mi.get("MI_MUSIC"), 0.001f);
        assertEquals(1f, mi.get("MI_LOGICMATH"), 0.001f);
        // leaving the player after a question
        controller.pause();
    }

    @Test
    public void theLastPageShowsTheCreditsSharesOpensTheChartReplaysAndFinishes() {
        BookPlayerActivity player = open();
        swipe(player.mCurlView, true);
        turnTo(player, 1);
        swipe(player.mCurlView, true);
        idleUntil(() -> player.findViewById(R.id.player_layout_last_page).isShown());
        assertEquals("The Moon Rabbit", text(player, R.id.text_last_book_title));
        // The credits text is filled in later, so it is awaited rather than read at once.
        idleUntil(() -> text(player, R.id.text_last_book_story).startsWith("English\nNarrator: Hana Hayashi"));

        player.findViewById(R.id.last_book_share_1).performClick();
        // Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent with the
        // message.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hanaちゃん read \"The Moon Rabbit\".", send.getStringExtra(Intent.EXTRA_TEXT));

        // The click handlers are called directly; the view argument is not needed here.
        player.onMiButtonClick(null);
        assertEquals(MiGraphActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        player.onReplayButtonClick(null);
        turnTo(player, 0);
        assertTrue(player.mCurlView.isShown());
        player.onFinishButtonClick(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void childModeIsTurnedOnThroughTheLockAndOffByHoldingIt() {
        BookPlayerActivity player = open();
        player.findViewById(R.id.show_preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View lock = player.findViewById(R.id.image_lock);
        // A short press on the lock opens the question that confirms child mode.
        hold(lock, 10);
        // the back key leaves the question open: only its buttons answer it
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Preferences.isLockMode(context));
        assertTrue(lock.isShown());
        assertFalse(player.findViewById(R.id.show_preferences).isShown());
        assertFalse(player.findViewById(R.id.player_options_menu).isShown());

        // A 4000 ms hold on the lock turns child mode off without a dialog.
        hold(lock, 4000);
        assertFalse(Preferences.isLockMode(context));
        assertTrue(player.findViewById(R.id.show_preferences).isShown());
    }
}
