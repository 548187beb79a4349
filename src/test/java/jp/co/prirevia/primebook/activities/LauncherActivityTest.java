/*
 * Robolectric tests for the launcher screen: listing the children stored through ChildModel,
 * adding one through the dialog, the terms dialog under a Japanese locale, the about pages and
 * opening the bookshelf for a picked child. Each activity is built and set up through the TestWork
 * rule. The child list fills only after background loading, so tests read it through shownNames,
 * which polls the main looper and lays the list out again each round. shownNames and idleUntil are
 * static so other tests in this package can reuse them. Some tests switch the default locale, and
 * it is put back after each test.
 */
package jp.co.prirevia.primebook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Rule
    public final TestWork work = new TestWork();

    /**
     * Captured when JUnit creates the instance for a test, before any test switches to
     * Locale.JAPAN, so restoreLocale puts back the locale the run started with.
     */
    private final Locale locale = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Runs the main looper until the condition holds: loaders load on background threads. */
    static void idleUntil(BooleanSupplier condition) {
        // At most 300 rounds of idling plus a 10 ms sleep, a bit over three seconds in all; if the
        // condition still fails after that, the assertion below fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static ListView childList(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The list is measured and laid out at a fixed 480 by 800 so it creates its row views;
        // getChildCount counts only rows laid out. Each call does this again so rows for newly
        // loaded data appear.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The names the child list shows, once the list shows this many. */
    static String shownNames(Activity activity, int count) {
        // The condition calls childList every round, which is what lets rows that arrive later get
        // laid out and counted.
        idleUntil(() -> childList(activity).getChildCount() == count);
        ListView list = childList(activity);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Row texts are joined with commas and nothing before the first, e.g. "Hana,Ken" for
            // two rows.
            names.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText());
        }
        return names.toString();
    }

    private LauncherActivity launch() {
        // A null intent, so the launcher starts with no extras.
        return work.build(LauncherActivity.class, null).setup().get();
    }

    @Test
    public void listsTheChildren() {
        // GregorianCalendar months start at zero, so 3 is April; the expected string below fixes
        // the row order as Hana, then Ken.
        ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        ChildModel.addChild(context, "Ken", new GregorianCalendar(2019, 0, 1), false);

        assertEquals("Hana,Ken", shownNames(launch(), 2));
    }

    @Test
    public void addsAChildThroughTheDialogButNotWithoutAName() {
        LauncherActivity activity = launch();
        // The clicked view is passed as null; the handler is shown not to need it.
        activity.onChildAddButtonClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Pressing OK with the name still empty stores nothing and shows the invalid-name toast.
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(0, ChildModel.getChildCount(context));
        assertEquals(context.getString(R.string.toast_invalid_name), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.name)).setText("Ken");
        ((DatePicker) dialog.findViewById(R.id.date)).updateDate(2019, 0, 1);
        dialog.findViewById(R.id.radio_gender_male).performClick();
        dialog.findViewById(R.id.dialog_button_ok).performClick();

        assertEquals("Ken", shownNames(activity, 1));
        long ken = childList(activity).getItemIdAtPosition(0);
        // After the male button was chosen, getName gives the name with the くん suffix.
        assertEquals("Kenくん", ChildModel.getName(context, ken));
        // The newly added child also becomes the current child.
        assertEquals(ken, Preferences.getCurrentChildId(context));
    }

    @Test
    public void theAddButtonOpensTheDialogAgainAfterABackKeyCancel() {
        LauncherActivity activity = launch();
        activity.onChildAddButtonClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        // The back key closes the first dialog; the second click must show a new dialog, not leave
        // the dismissed one as the latest.
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, first.isShowing());

        activity.onChildAddButtonClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void termsAreAskedInJapanAndAcceptingGoesOn() {
        // The terms dialog is checked under Locale.JAPAN, where it shows right after launch with
        // no click.
        Locale.setDefault(Locale.JAPAN);
        LauncherActivity activity = launch();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());

        terms.findViewById(R.id.launcher_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Preferences.areTermsAccepted(context));
        assertEquals(false, terms.isShowing());
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void theTermsAreAskedOnceWhenTheLauncherComesBack() {
        Locale.setDefault(Locale.JAPAN);
        // The launcher goes through pause, stop, restart, start and resume before the terms are
        // accepted; after one accept, none of the dialogs ever shown may still be showing.
        work.build(LauncherActivity.class, null).setup().pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.getLatestDialog().findViewById(R.id.launcher_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertEquals(false, shown.isShowing());
        }
    }

    @Test
    public void rejectingTheTermsClosesTheApp() {
        Locale.setDefault(Locale.JAPAN);
        LauncherActivity activity = launch();

        // The cancellation button finishes the activity and records no acceptance.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancellation_button).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(false, Preferences.areTermsAccepted(context));
    }

    @Test
    public void aboutMiShowsItsFivePages() {
        LauncherActivity activity = launch();
        activity.onAboutButtonClick(null);
        // The intent the about click started is passed on so AboutMiActivity is built the way the
        // app starts it.
        Intent started = shadowOf(activity).getNextStartedActivity();

        AboutMiActivity about = work.build(AboutMiActivity.class, started).setup().get();
        ViewPager pager = (ViewPager) about.findViewById(R.id.view_pager);

        assertEquals(5, pager.getAdapter().getCount());
        // Index 4 is the last of the five pages.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void pickingAChildOpensTheBookshelfWithTheChildsName() {
        ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        LauncherActivity activity = launch();
        shownNames(activity, 1);
        ListView list = childList(activity);

        // A click on row 0 with that row's view and id, as a tap would send.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookshelfActivity2.class.getName(), started.getComponent().getClassName());

        Activity shelf = work.build(BookshelfActivity2.class, started).setup().get();
        String title = ((TextView) shelf.getActionBar().getCustomView().findViewById(R.id.title_label)).getText().toString();
        // The bookshelf title fills bookshelf_for_child with the display name, here Hana with the
        // ちゃん suffix, since she was added with true.
        assertEquals(String.format(context.getString(R.string.bookshelf_for_child), "Hanaちゃん"), title);
    }
}
