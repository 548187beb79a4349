/*
 * Robolectric tests for the MI graph screen, with SyncStatusShadow in place. Before each test one
 * child, Hana, is added and made the current child. answer writes a chosen option and a score row
 * through PrimebookProvider, dated a number of days before a fixed now, and the screen draws a
 * spider chart whose axis values run from 5 to 95. Tests read private fields by reflection: the
 * two SpiderChartGraph fields for axis values, and the chart's size and centre to work out where
 * to tap. Other tests cover the environment test in the sidebar, advice and rankings, sharing the
 * chart as a JPEG in the public Pictures folder, the options menu and renaming a child.
 */
package jp.co.prirevia.primebook.activities;

import static jp.co.prirevia.primebook.activities.LauncherActivityTest.shownNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.TestBooks;
import jp.co.prirevia.primebook.TestWork;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.model.EnvTestModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.view.mi.SpiderChartCategory;
import jp.co.prirevia.primebook.view.mi.SpiderChartGraph;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import device.SyncStatusShadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStatusShadow.class)
public class MiGraphActivityTest {

    @Rule
    public final TestWork work = new TestWork();

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test so stored answer dates and expected shown dates share the same base.
     */
    private final long now = System.currentTimeMillis();
    private long child;

    @Before
    public void addChild() {
        child = ChildModel.addChild(context, "Hana", new GregorianCalendar(2020, 3, 1), true);
        Preferences.setCurrentChildId(context, child);
    }

    /**
     * An answered question as BookPlayerActivity.onDialogOptionSelected stores it (the choice, then
     * a score row for the option's category), days ago.
     */
    private void answer(int daysAgo, String category, float value) {
        // daysAgo * DAY is a long product, so no int overflow: 10 days gives now minus 864,000,000
        // ms, formatted the way the provider stores dates.
        String date = Constants.SQLITE_DATE_FORMAT.format(new Date(now - daysAgo * DAY));
        ContentValues choice = new ContentValues();
        choice.put("child_id", child);
        choice.put("server_book_id", "book");
        // Option and question ids take daysAgo so the three answers of answerThree are distinct
        // rows.
        choice.put("server_option_id", "option" + daysAgo);
        choice.put("option_id", daysAgo);
        choice.put("server_question_id", "question" + daysAgo);
        choice.put("sent_to_server", false);
        choice.put("date", date);
        // The choice row goes in first, then the score row for the option's category, the order
        // BookPlayerActivity uses.
        context.getContentResolver().insert(PrimebookProvider.URI_CHILD_CHOOSES_OPTION, choice);
        ContentValues score = new ContentValues();
        score.put("value", value);
        score.put("category_id", category);
        score.put("date", date);
        score.put("child_id", child);
        context.getContentResolver().insert(PrimebookProvider.URI_MI_SCORE, score);
    }

    /** Music 3 ten days ago, Language 1 four days ago, Music 1 two days ago. */
    private void answerThree() {
        answer(10, "MI_MUSIC", 3);
        answer(4, "MI_LANGUAGE", 1);
        answer(2, "MI_MUSIC", 1);
    }

    private MiGraphActivity open(Intent intent) {
        return work.build(MiGraphActivity.class, intent).setup().get();
    }

    /** The axis value (5..95) of a category in the activity's MI or environment graph. */
    private float value(MiGraphActivity activity, String graph, int label) {
        // The field is read by its name in MiGraphActivity, so the graph argument must match that
        // field exactly.
        SpiderChartGraph drawn = ReflectionHelpers.getField(activity, graph);
        // The category is looked up by its shown label; the first argument is left null.
        return drawn.getValue(new SpiderChartCategory(null, context.getString(label)));
    }

    private static String text(MiGraphActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theChartShowsTheChildsScoresNowAndAtEarlierDates() {
        answerThree();
        // The MI screen is reached from the book player here, so the test also covers the intent
        // the player starts.
        BookPlayerActivity player = work.build(BookPlayerActivity.class,
                new Intent().putExtra("book_id", TestBooks.insert(context.getContentResolver(), "book", 2))).setup().get();
        player.onMiButtonClick(null);
        MiGraphActivity activity = open(shadowOf(player).getNextStartedActivity());

        // With Music and Language answered and Nature never answered, the three axes land at the
        // top, middle and floor of the 5 to 95 range.
        assertEquals(95f, value(activity, "mMiCheckGraph", R.string.graph_mi_music), 0.01f);
        assertEquals(50f, value(activity, "mMiCheckGraph", R.string.graph_mi_language), 0.01f);
        assertEquals(5f, value(activity, "mMiCheckGraph", R.string.graph_mi_nature), 0.01f);
        DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
        // The current date is shown in the LONG date style of the default locale.
        assertEquals(format.format(new Date()), text(activity, R.id.mi_check_current_date));

        // halfway from the first answer to today: only the first answer counts
        SeekBar seek = (SeekBar) activity.findViewById(R.id.mi_check_history_seek);
        // The seek bar spans the first answer, ten days ago, to today; halfway is five days ago,
        // as the expected date shows, and only the Music answer of ten days ago comes before it,
        // so Music is 95 and Language 5.
        seek.setProgress(50);
        // The listener's onStopTrackingTouch is called directly, as when a drag ends on the bar.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(format.format(new Date(now - 5 * DAY)), text(activity, R.id.mi_check_current_date));
        assertEquals(95f, value(activity, "mMiCheckGraph", R.string.graph_mi_music), 0.01f);
        assertEquals(5f, value(activity, "mMiCheckGraph", R.string.graph_mi_language), 0.01f);

        // the day of the first answer: nothing before it, every axis at its floor
        seek.setProgress(0);
        // Music drops to 5 here even though its first answer carries this very date.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(format.format(new Date(now - 10 * DAY)), text(activity, R.id.mi_check_current_date));
        assertEquals(5f, value(activity, "mMiCheckGraph", R.string.graph_mi_music), 0.01f);
    }

    /** Picks the choice (1..4) of every listed question in the sidebar's environment test, then closes the sidebar. */
    private static void answerEnvTest(MiGraphActivity activity, int choice, int... questions) {
        // Opens the sidebar on the environment test question list.
        activity.showEnvTest(null);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A 4000 pixel tall layout so all question rows are created and getChildAt reaches each
        // listed index.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        int[] buttons = {R.id.choice_1_button, R.id.choice_2_button, R.id.choice_3_button, R.id.choice_4_button};
        for (int question : questions) {
            // Choice 1 maps to buttons[0] and 4 to buttons[3]; a choice outside 1..4 throws
            // ArrayIndexOutOfBoundsException.
            list.getChildAt(question).findViewById(buttons[choice - 1]).performClick();
        }
        activity.getSlidingMenu().showContent();
    }

    private static int icon(MiGraphActivity activity, int button) {
        // Index 0 is the left compound drawable; its resource id tells the visible icon from the
        // invisible one.
        return shadowOf(((Button) activity.findViewById(button)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void theEnvironmentTestIsAnsweredAndItsGraphShownOrHidden() {
        MiGraphActivity activity = open(new Intent());
        // Choice 4 for all eight questions, indexes 0 to 7.
        answerEnvTest(activity, 4, 0, 1, 2, 3, 4, 5, 6, 7);

        assertEquals(8, EnvTestModel.countAnsweredQuestions(context));
        assertTrue(Preferences.isEnvTestFinished(context));
        // every answer "rarely" (score 0): the graph stays at the floor
        assertEquals(5f, value(activity, "mEnvTestGraph", R.string.graph_mi_language), 0.01f);
        assertEquals(R.drawable.toggle_visible_icon, icon(activity, R.id.show_env_test));
        // Two clicks flip the icon to invisible and back, so the graph is visible again for the
        // checks below.
        activity.findViewById(R.id.show_env_test).performClick();
        assertEquals(R.drawable.toggle_invisible_icon, icon(activity, R.id.show_env_test));
        activity.findViewById(R.id.show_env_test).performClick();

        // Answering question 0 again keeps the count at eight but replaces its answer, and moves
        // Language to 95 while Nature stays at 5.
        answerEnvTest(activity, 1, 0);
        assertEquals(8, EnvTestModel.countAnsweredQuestions(context));
        assertEquals(95f, value(activity, "mEnvTestGraph", R.string.graph_mi_language), 0.01f);
        assertEquals(5f, value(activity, "mEnvTestGraph", R.string.graph_mi_nature), 0.01f);
    }

    @Test
    public void adviceNamesTheStrongestAndWeakestAndLeadsToTheStoreAndTheDescriptions() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answerThree();
        MiGraphActivity activity = open(new Intent());

        String music = context.getString(R.string.graph_mi_music);
        // The two strongest categories come first and second: Music, then Language.
        assertEquals(music, text(activity, R.id.high_rank1));
        assertEquals(context.getString(R.string.graph_mi_language), text(activity, R.id.high_rank1_2));
        // The advice text is built from the display name, the two strongest labels and whatever
        // top_rank5 shows.
        assertEquals(String.format(context.getString(R.string.advice_mi_check), "Hanaちゃん", music,
                context.getString(R.string.graph_mi_language), text(activity, R.id.top_rank5)), text(activity, R.id.mi_advice_text));

        // Tapping the first rank opens the store filtered by mi_category MI_MUSIC, and the store
        // preselects Music in its spinner.
        activity.findViewById(R.id.high_rank1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Collections.singletonMap("mi_category", "MI_MUSIC"), store.getSerializableExtra(StoreActivity.EXTRA_FILTER));
        StoreActivity shop = work.build(StoreActivity.class, store).setup().get();
        assertEquals(music, ((Spinner) shop.findViewById(R.id.mission_category_spinner)).getSelectedItem().toString());

        // a tap on the label of the first axis (to the right of the centre)
        View chart = activity.findViewById(R.id.spider_chart);
        float size = ReflectionHelpers.getField(chart, "size");
        // The point sits 55 percent of the chart size plus 2 px right of the centre, at centre
        // height; with a size of 200 that is 112 px right of middleX, on the first axis's label.
        float x = (float) ReflectionHelpers.getField(chart, "middleX") + size * 0.55f + 2;
        float y = ReflectionHelpers.getField(chart, "middleY");
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make one tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        String[] descriptions = context.getResources().getStringArray(R.array.categories_description);
        // The first axis maps to description index 0.
        assertEquals(descriptions[0], ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The explanation dialog shows the chart warning text.
        activity.onExplanationButtonClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.chart_explanation_warning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        // The MI about dialog must show a picture.
        activity.onMiAboutClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picture = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) picture.findViewById(R.id.image_drawer)).getDrawable());
    }

    /**
     * Native graphics give the label Paint real font metrics, which the tap point below depends
     * on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapLowOnTheLabelPictureBelowTheChartShowsItsDescription() {
        MiGraphActivity activity = open(new Intent());
        // the third axis points down: its label's box starts under the axis end, with two lines of
        // text above the picture
        View chart = activity.findViewById(R.id.spider_chart);
        Paint label = ReflectionHelpers.getField(chart, "mCategoryAxisLabelPaint");
        float x = ReflectionHelpers.getField(chart, "middleX");
        // Below the centre past the axis end (size × 0.55), then past the label text (ascent is
        // negative, so subtracting it adds height, plus two descents), then 90 percent down the
        // icon. With size 200, ascent -20, descent 5 and an icon of 48 px, y is middleY + 110 + 20
        // + 10 + 43.2 = middleY + 183.2.
        float y = (float) ReflectionHelpers.getField(chart, "middleY") + (float) ReflectionHelpers.getField(chart, "size") * 0.55f
                - label.ascent() + 2 * label.descent() + context.getResources().getDimension(R.dimen.graph_icon_size) * 0.9f;
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Dialog description = ShadowDialog.getLatestDialog();
        assertNotNull(description);
        // The third axis maps to description index 2.
        assertEquals(context.getResources().getStringArray(R.array.categories_description)[2],
                ((TextView) description.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theChartIsSharedAsAnImage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answerThree();
        MiGraphActivity activity = open(new Intent());
        // Sharing writes the chart picture and then starts a chooser for a result.
        activity.shareMiGraph(null);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(String.format(context.getString(R.string.share_mi), "Hanaちゃん"), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The decoded file is as wide as the chart view, so the whole width of the chart is saved.
        assertEquals(activity.findViewById(R.id.spider_chart).getWidth(), BitmapFactory.decodeFile(image.getPath()).getWidth());
    }

    @Test
    public void aChartThatCannotBeWrittenIsNotShared() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        answerThree();
        MiGraphActivity activity = open(new Intent());
        // a folder takes the picture's name, so the picture cannot be written
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".mi_graph.jpg").mkdirs();
        activity.shareMiGraph(null);

        // Null means no chooser or other activity was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePictureShownAgainAfterItsFileWasDeletedIsEmpty() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The controller is kept so the activity can be recreated with the dialog still open.
        ActivityController<MiGraphActivity> controller = work.build(MiGraphActivity.class, new Intent()).setup();
        controller.get().onMiAboutClicked(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The picture file is deleted before recreation, so the restored dialog has nothing to
        // load.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".mi_graph.jpg").delete();
        controller.recreate();

        Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture.isShowing());
        assertNull(((ImageView) picture.findViewById(R.id.image_drawer)).getDrawable());
    }

    @Test
    public void theMenuShowsTheChildrenOrTheTestAndGoesToTheShelfOrTheStore() {
        // The MI screen is opened from the bookshelf menu, checking the intent it starts.
        BookshelfActivity2 shelf = work.build(BookshelfActivity2.class, null).setup().get();
        shadowOf(shelf).clickMenuItem(R.id.menu_mi_graph);
        MiGraphActivity activity = open(shadowOf(shelf).getNextStartedActivity());
        // onCreateOptionsMenu fills the RoboMenu so its items can be found and handed to
        // onOptionsItemSelected.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // The selector item opens the sliding menu on the child list, where the add-child button
        // exists; the quiz item then swaps in the eight environment test questions.
        activity.onOptionsItemSelected(menu.findItem(R.id.actionbar_selector));
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        assertNotNull(activity.findViewById(R.id.add_child));
        activity.onOptionsItemSelected(menu.findItem(R.id.actionbar_quiz));
        assertEquals(8, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_menu_store));
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Home starts the bookshelf with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_menu_home));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookshelfActivity2.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /** Renames the child of a row of the sidebar's child list through the row's popup. */
    public static void renameInTheSidebar(ListView children, int row, String name) {
        // A row click opens that row's popup window.
        children.performItemClick(children.getChildAt(row), row, children.getItemIdAtPosition(row));
        // the row's popup: its third item edits the child
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                .getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        // OK saves the new name.
        edit.findViewById(R.id.dialog_button_ok).performClick();
    }

    @Test
    public void editingTheShownChildInTheSidebarNamesHerAnewAndKeepsTheChart() {
        answerThree();
        MiGraphActivity activity = open(new Intent());
        // The selector opens the sidebar; shownNames then waits until its child list, also
        // android.R.id.list, shows Hana's row.
        shadowOf(activity).clickMenuItem(R.id.actionbar_selector);
        shownNames(activity, 1);
        renameInTheSidebar((ListView) activity.findViewById(android.R.id.list), 0, "Hanako");

        // Renaming the shown child keeps the screen open and updates the title and advice with the
        // new display name.
        assertFalse(activity.isFinishing());
        assertEquals(String.format(context.getString(R.string.child_title), "Hanakoちゃん"), text(activity, R.id.title));
        assertTrue(text(activity, R.id.mi_advice_text).startsWith("Hanakoちゃん"));
    }

    @Test
    public void theAdviceFollowsTheGraphsDrawnForTheChosenChild() {
        answerThree();
        // Taro has no MI answers.
        long taro = ChildModel.addChild(context, "Taro", new GregorianCalendar(2021, 0, 1), false);
        MiGraphActivity activity = open(new Intent());

        // neither graph can be drawn for Taro
        activity.onChildSelected(taro);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_advice_available).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mi_advice_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.show_mi_advice_panel).getVisibility());

        // both graphs drawn for Hana: her answers rank, the environment (Language, Nature) does not
        activity.onChildSelected(child);
        // Choice 4 for questions 1 to 6 and choice 1 for 0 and 7; Hana's MI ranking still puts
        // Music first.
        answerEnvTest(activity, 4, 1, 2, 3, 4, 5, 6);
        answerEnvTest(activity, 1, 0, 7);
        assertEquals(context.getString(R.string.graph_mi_music), text(activity, R.id.high_rank1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mi_advice_text).getVisibility());

        // only the environment graph for Taro: its ranking and its advice
        activity.onChildSelected(taro);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.env_test_advice_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mi_advice_text).getVisibility());
        String first = text(activity, R.id.high_rank1);
        // Language and Nature are the axes raised by choice 1 on questions 0 and 7; the test
        // accepts either as first rank.
        assertTrue(first.equals(context.getString(R.string.graph_mi_language)) || first.equals(context.getString(R.string.graph_mi_nature)));
    }
}
