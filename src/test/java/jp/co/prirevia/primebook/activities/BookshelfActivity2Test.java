/*
 * Robolectric tests that drive the children's bookshelf screen the way a user would. The setup
 * adds two children and puts one book on the first child's shelf, opens the launcher, clicks that
 * child and builds the shelf from the intent the launcher started. Helpers read the grid's count,
 * the action-bar title and which fragment the open sliding menu shows. Other helpers click through
 * the sidebar, the child list's popup and the lock icon, idling the main looper so the work each
 * click posts has run before the asserts. The tests cover the child list (add, rename, photo,
 * switch, delete), a photo answered after recreation, the info panel, the child lock and the
 * options menu.
 */
package jp.co.prirevia.primebook.activities;

import static jp.co.prirevia.primebook.activities.LauncherActivityTest.idleUntil;
import static jp.co.prirevia.primebook.activities.LauncherActivityTest.shownNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestBooks;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookshelfActivity2Test {

    @Rule
    public final TestWork work = new TestWork();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in aPhotoPickedWhileTheShelfIsMadeAnewGoesToItsChild when the activity is
     * rebuilt, so the helpers below always read the current instance.
     */
    private BookshelfActivity2 shelf;

    /** Hana, with a whole book (a cover, a voice on each page) on her shelf, and Ken; the launcher opens her shelf. */
    @Before
    public void openHanasShelf() throws Exception {
        // Hana's id is kept because the launcher list click at the end passes it as the row's item
        // id, and the book goes on her shelf only.
        long hana = ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 0, 1), true);
        ChildModel.addChild(context, "Ken", new GregorianCalendar(2019, 0, 1), false);
        long book = TestBooks.insert(context.getContentResolver(), "book", 2);
        ChildModel.addBookToShelf(context, hana, book);
        // The update has no selection, so it sets the cover URL on every row of the raw book
        // table, which here holds just this book.
        ContentValues cover = new ContentValues();
        cover.put("cover_image_url", "file:///cover.png");
        context.getContentResolver().update(PrimebookProvider.URI_RAW_BOOK_TABLE, cover, null, null);
        // Opening and at once closing an output stream on each page's voice URI leaves an empty
        // file behind it for pages 0 and 1.
        for (int page = 0; page < 2; page++) {
            context.getContentResolver().openOutputStream(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE,
                    book + "/languages/en/pages/" + page + "/voice")).close();
        }
        LauncherActivity launcher = work.build(LauncherActivity.class, null).setup().get();
        // Waits until the launcher lists both children, so the row at position 0 exists before it
        // is clicked.
        shownNames(launcher, 2);
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, hana);
        // The click on Hana makes the launcher start the shelf; that same intent is what the shelf
        // is built from.
        Intent picked = shadowOf(launcher).getNextStartedActivity();
        shelf = work.build(BookshelfActivity2.class, picked).setup().get();
        // The grid fills asynchronously; one book in it means Hana's shelf has loaded.
        idleUntil(() -> books() == 1);
    }

    /**
     * Runs the tasks queued on the main looper, so whatever a click posted has finished before the
     * next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int books() {
        return ((GridView) shelf.findViewById(R.id.grid)).getAdapter().getCount();
    }

    private String title() {
        return ((TextView) shelf.getActionBar().getCustomView().findViewById(R.id.title_label)).getText().toString();
    }

    /**
     * Null whenever the sliding menu is closed, even if a fragment is still attached to the
     * sidebar frame.
     */
    private Class<?> sidebar() {
        return shelf.mSlidingMenu.isMenuShowing()
                ? shelf.getSupportFragmentManager().findFragmentById(R.id.sidebar_frame).getClass() : null;
    }

    /** Clicks the sidebar's view that shows this text. */
    private void click(int text) {
        // Collects every view under the sidebar whose text matches and clicks the first; with no
        // match, get(0) throws.
        ArrayList<View> found = new ArrayList<>();
        shelf.findViewById(R.id.sidebar_frame).findViewsWithText(found, context.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Clicks a row of the child list, then an item of its popup: 0 shelf, 1 photo, 2 edit, 3 delete. */
    private View pick(int row, int item) {
        // The row click opens a popup window whose content view's children are the items in the
        // order listed above.
        ListView list = (ListView) shelf.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(item).performClick();
        idle();
        // Returns the row after the action has run, so callers can read what it now shows, such as
        // the child's photo.
        return list.getChildAt(row);
    }

    /**
     * Sends one touch event at (0,0) straight to the lock icon; tests pair DOWN and UP and advance
     * the looper clock in between to set how long the press lasts.
     */
    private void touchLock(int action) {
        shelf.getActionBar().getCustomView().findViewById(R.id.lock_view)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void childrenInTheSidebar() throws Exception {
        // A null view is passed where a click handler would get the clicked view; the child list
        // then opens in the sidebar.
        shelf.openChildManager(null);
        assertEquals("Hana,Ken", shownNames(shelf, 2));
        ListView list = (ListView) shelf.findViewById(android.R.id.list);
        long ken = list.getItemIdAtPosition(1);
        TextView age = (TextView) list.getChildAt(1).findViewById(R.id.age);
        // Only the years count: the expected text is the current year minus 2019, whatever the day
        // of the year.
        assertEquals((Year.now().getValue() - 2019) + " years", age.getText());

        // The add button opens a dialog; only the name is filled, and OK makes Mei the third row.
        shelf.findViewById(R.id.add_child).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("Mei");
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals("Hana,Ken,Mei", shownNames(shelf, 3));

        // Item 2 on Ken's row opens the edit dialog, prefilled with his current name.
        pick(1, 2);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ken", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.name)).setText("Kenta");
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        // The rename shows up asynchronously, so the list is polled rather than checked once.
        idleUntil(() -> shownNames(shelf, 3).equals("Hana,Kenta,Mei"));

        // the picker answers with the URI of the picture picked
        ImageView photo = pick(1, 1).findViewById(R.id.child_photo);
        // The photo item starts a chooser for a result; the test answers that same intent with a
        // file URI to a 200x200 red PNG in the cache.
        ShadowActivity.IntentForResult asked = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
        File file = new File(context.getCacheDir(), "photo.png");
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(shelf).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(32, 32));
        // Red at (32,32) but transparent at the corner (0,0): the view shows the picture with its
        // corner cut away, not as the plain red square.
        assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
        // The picture is also stored under Ken's id: loading it back at 64x64 gives red at the
        // centre.
        assertEquals(Color.RED, ChildModel.loadPhotoBitmap(context, ken, 64, 64).getPixel(32, 32));

        // Item 0 switches the shelf to Kenta: the title fills bookshelf_for_child with his name
        // plus "くん", the grid empties because the book is only on Hana's shelf, and the sidebar
        // closes.
        pick(1, 0);
        assertEquals(String.format(context.getString(R.string.bookshelf_for_child), "Kentaくん"), title());
        idleUntil(() -> books() == 0);
        assertNull(sidebar());

        shelf.openChildManager(null);
        shownNames(shelf, 3);
        // Deleting row 2, Mei, and confirming leaves two children.
        pick(2, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertEquals("Hana,Kenta", shownNames(shelf, 2));
        // Deleting row 1, Kenta, the child the shelf now shows, leaves one child, and the shelf
        // then starts the launcher with exactly the new-task and clear-task flags.
        pick(1, 3);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(1, ChildModel.getChildCount(context));
        Intent started = shadowOf(shelf).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoPickedWhileTheShelfIsMadeAnewGoesToItsChild() {
        // The controller is kept so the same activity can be recreated later, as a screen turn
        // would.
        ActivityController<BookshelfActivity2> turned = work.build(BookshelfActivity2.class, shelf.getIntent()).setup();
        shelf = turned.get();
        shelf.openChildManager(null);
        shownNames(shelf, 2);
        long ken = ((ListView) shelf.findViewById(android.R.id.list)).getItemIdAtPosition(1);
        pick(1, 1);
        // The request code is remembered because the result goes to the recreated activity under
        // it.
        int request = shadowOf(shelf).getNextStartedActivityForResult().requestCode;

        // the screen turns while the picker is open, and the picker answers with the picture itself
        shelf = turned.recreate().get();
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // Here the picker answers with a bitmap in the "data" extra, not a URI; the photo still
        // lands on Ken, so which child asked survives recreation.
        shadowOf(shelf).callOnActivityResult(request, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertEquals(Color.RED, ChildModel.loadPhotoBitmap(context, ken, 64, 64).getPixel(32, 32));
    }

    @Test
    public void infoPanel() {
        // Opens the info panel in the sidebar, where the volume bars and switches are found.
        shadowOf(shelf).clickMenuItem(R.id.menu_info);
        SeekBar bgm = (SeekBar) shelf.findViewById(R.id.bgm_volum_bar);
        SeekBar voice = (SeekBar) shelf.findViewById(R.id.voice_volum_bar);
        // a fresh install: half volume, as the bars show and the player plays
        assertEquals(50, bgm.getProgress());
        assertEquals(50, voice.getProgress());
        // Progress 50 of the voice bar matches a stored voice volume of 0.5f.
        assertEquals(0.5f, Preferences.getVoiceVolume(context), 0);
        // Moving the BGM bar to 30 stores 0.3f; the delta allows for float rounding.
        bgm.setProgress(30);
        assertEquals(0.3f, Preferences.getBgmVolume(context), 0.001);

        CheckBox mobile = (CheckBox) shelf.findViewById(R.id.checkbox_download_mobile);
        // Checking mobile downloads asks first: cancel leaves both the box and the preference off,
        // OK turns both on.
        mobile.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertFalse(mobile.isChecked());
        assertFalse(Preferences.useMobile(context));
        mobile.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(mobile.isChecked());
        assertTrue(Preferences.useMobile(context));
        // Unchecking needs no confirmation: the preference is off at once, with no dialog or idle.
        mobile.performClick();
        assertFalse(Preferences.useMobile(context));

        // The terms dialog shows a button back to the launcher; the About entry starts
        // AboutMiActivity.
        click(R.string.label_terms_title);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.launcher_button).isShown());
        click(R.string.label_about_mi);
        assertEquals(AboutMiActivity.class.getName(),
                shadowOf(shelf).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void childModeLocksAndUnlocks() {
        GridView grid = (GridView) shelf.findViewById(R.id.grid);
        ImageView lock = (ImageView) shelf.getActionBar().getCustomView().findViewById(R.id.lock_view);
        // A tap, DOWN then UP with no time between, asks whether to lock; the dialog's positive
        // button confirms.
        touchLock(MotionEvent.ACTION_DOWN);
        touchLock(MotionEvent.ACTION_UP);
        idle();
        View yes = ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive);
        assertTrue(yes.isShown());
        yes.performClick();
        idle();
        assertTrue(Preferences.isLockMode(context));
        // In lock mode the icon shows the locked drawable, sliding is off, the grid has no context
        // menu and onPrepareOptionsMenu returns false, so no options menu shows.
        assertEquals(R.drawable.ic_action_locked_dark, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertFalse(shelf.mSlidingMenu.isSlidingEnabled());
        assertNull(shadowOf(grid).getOnCreateContextMenuListener());
        assertFalse(shelf.onPrepareOptionsMenu(new RoboMenu()));
        // nor do the shelf's buttons open the sidebar
        shelf.openBookManager(null);
        shelf.openChildManager(null);
        assertNull(sidebar());

        // a short press keeps the lock, a long one unlocks
        touchLock(MotionEvent.ACTION_DOWN);
        // Held for 1 second, then released; after 5 more seconds the lock still holds, so the
        // release cancels the pending unlock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touchLock(MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(Preferences.isLockMode(context));
        touchLock(MotionEvent.ACTION_DOWN);
        // Held 3.5 seconds without release ends lock mode, so the hold needed to unlock lies
        // between 1 and 3.5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertFalse(Preferences.isLockMode(context));
        // Unlocking restores sliding, the grid's context menu and the options menu.
        assertTrue(shelf.mSlidingMenu.isSlidingEnabled());
        assertNotNull(shadowOf(grid).getOnCreateContextMenuListener());
        assertTrue(shelf.onPrepareOptionsMenu(new RoboMenu()));

        // the info panel's switch locks too, and closes the sidebar
        shadowOf(shelf).clickMenuItem(R.id.menu_info);
        shelf.findViewById(R.id.toggle_computer_guided_mode).performClick();
        assertTrue(Preferences.isLockMode(context));
        assertNull(sidebar());
    }

    @Test
    public void optionsMenu() {
        ShadowActivity menu = shadowOf(shelf);
        // The first three items each show a different fragment in the sidebar frame; the store and
        // graph items start activities instead.
        menu.clickMenuItem(R.id.menu_download_history);
        assertEquals(BookHistoryListFragment.class, sidebar());
        menu.clickMenuItem(R.id.menu_child);
        assertEquals(ChildListFragment.class, sidebar());
        menu.clickMenuItem(R.id.menu_info);
        assertEquals(InfoFragment.class, sidebar());
        menu.clickMenuItem(R.id.menu_book_store);
        assertEquals(StoreActivity.class.getName(), menu.getNextStartedActivity().getComponent().getClassName());
        menu.clickMenuItem(R.id.menu_mi_graph);
        assertEquals(MiGraphActivity.class.getName(), menu.getNextStartedActivity().getComponent().getClassName());
    }
}
