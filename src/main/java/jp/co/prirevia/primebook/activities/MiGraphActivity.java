/*
 * Shows a child's results as a spider chart with up to two overlaid graphs, one from the MI check
 * scores and one from the environment test sums, each scaled per category into the range 5 to 95.
 * Every redraw goes through updateGraph. It turns the history seek bar into a date, rebuilds the
 * category list with per-category answer counts, and draws each graph that has enough data and is
 * switched on. The drawn graph's ranking then fills the four store buttons and the advice text.
 * The current child id comes from Preferences at creation and changes on selection from the
 * sliding side menu, whose pane switches between the child list and the environment test. Closing
 * that menu, resuming, releasing the seek bar or toggling a graph all redraw.
 */
package jp.co.prirevia.primebook.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.model.EnvTestModel;
import jp.co.prirevia.primebook.contentprovider.model.MiScoreModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.view.mi.SpiderChartCategory;
import jp.co.prirevia.primebook.view.mi.SpiderChartCategoryList;
import jp.co.prirevia.primebook.view.mi.SpiderChartGraph;
import jp.co.prirevia.primebook.view.mi.SpiderChartView;
import jp.co.prirevia.primebook.view.mi.SpiderChartView.OnCategoryClickListener;

/**
 * Receives callbacks from the child add and delete dialogs, the child list pane, message dialogs
 * and taps on chart category labels, so each of those flows ends in a method of this activity.
 */
public class MiGraphActivity extends SlidingFragmentActivity implements
		ChildAddDialog.ChildAddDialogListener, ChildDelDialog.ChildDelDialogListener,
		ChildListFragment.OnChildSelectedListener, MsgDialog.MsgDialogListener,
		OnCategoryClickListener {
	private static final String TAG = MiGraphActivity.class.getSimpleName();
	private static final String DIALOG_CHART_EXPLANATION = "dialog_chart_explanation";
	private static final String DIALOG_MI_CHART = "dialog_mi_chart";
	private static final String DIALOG_ENV_CHART = "dialog_env_chart";
	/**
	 * Request code for the share chooser; onActivityResult matches it to log the share event.
	 */
	private static final int TAG_SHARE_ACTION = 58933;

	/**
	 * Set only before Honeycomb, from whether onCreate obtained the custom title window feature;
	 * setTitleBar and updateTitle both branch on it.
	 */
	private boolean mSupportsCustomTitle = false;
	/**
	 * User toggles for the two graphs; updateGraph draws a graph only when its toggle is on and
	 * its data threshold is met.
	 */
	private boolean mMiCheckVisible = true;
	private boolean mEnvTestVisible = true;
	/**
	 * Pane last put into the sidebar, so that opening the menu by a swipe shows the same pane
	 * again; onCreate starts it as the child list.
	 */
	Fragment mLastFragment = null;
	private final Fragment mChildListFragment = new ChildListFragment();
	private final Fragment mEnvTestFragment = new EnvTestFragment();

	private SpiderChartView mGraph = null;
	private Button mEnvGraphButton = null;
	private Button mChildGraphButton = null;

	/**
	 * Child whose data is charted; -1 from Preferences means none is selected.
	 */
	private long mChildId;

	/**
	 * Cleared at the start of each updateGraph pass and reassigned only if the MI graph is drawn,
	 * so a non-null value tells drawEnvTestGraph and fillMiCategoryButtons that MI data is on
	 * screen in this pass.
	 */
	private SpiderChartGraph mMiCheckGraph;
	private SpiderChartGraph mEnvTestGraph;

	/**
	 * True only when the count of answered environment test questions equals the number of entries
	 * in env_test_categories, so a partly answered test never yields a graph.
	 */
	final boolean canDrawEnvGraph() {
		int envTestCount = getResources().getStringArray(
				R.array.env_test_categories).length;
		return EnvTestModel.countAnsweredQuestions(getBaseContext()) == envTestCount;
	}

	/**
	 * The MI graph needs at least three chosen options for this child, counted over all dates
	 * rather than up to the history date.
	 */
	private boolean canDrawMiGraph() {
		return getMiQuestionAnswerCount() >= 3;
	}

	/**
	 * Builds the environment test graph from per-category score sums returned by the provider,
	 * scales them against the largest sum and adds the graph to categories. Example: sums 4 and 8
	 * give maxSum 8, so 4 is drawn at 4/8*90+5 = 50 and 8 at 95.
	 */
	private void drawEnvTestGraph(SpiderChartCategoryList categories, Date date) {
		Uri uri = PrimebookProvider.URI_ENV_TEST_SUM;
		final String columnSum = "sumname";
		final String columnCategory = "mi_category";
		Cursor result = getContentResolver().query(uri,
				new String[] { "sum(score) AS " + columnSum, columnCategory },
				null, null, null);

		// getColumnIndexOrThrow throws IllegalArgumentException if the provider does not return
		// the aliased columns.
		int colIndexSum = result.getColumnIndexOrThrow(columnSum);
		int colIndexCategory = result.getColumnIndexOrThrow(columnCategory);
		Map<SpiderChartCategory, Float> graph = new HashMap<SpiderChartCategory, Float>();

		float maxSum = 0;
		while (result.moveToNext()) {
			String category = result.getString(colIndexCategory);
			float sum = result.getFloat(colIndexSum);
			// Negative sums are clamped to 0, so the scaled radius never drops below the floor of
			// 5.
			sum = Math.max(sum, 0);

			// Keys built here carry no cover image; the loop below looks sums up through the
			// categories from initCategories, so a raw sum is found only when that category
			// matches one of these keys under the map's equality.
			SpiderChartCategory chartCategory = new SpiderChartCategory(
					category, getTranslation(category), null);
			graph.put(chartCategory, sum);
			maxSum = Math.max(maxSum, sum);
		}

		// ranking uses the raw sums; only categories with a sum are ranked
		SortedMap<Float, SpiderChartCategory> scoreToCategory = new TreeMap<Float, SpiderChartCategory>();
		for (SpiderChartCategory category : categories) {
			Float rawScore = graph.get(category);
			Float score;
			if (rawScore == null || maxSum == 0) {
				// Categories with no sum, or all sums zero, are drawn at the floor value 5, the same
				// as a zero sum.
				score = 5.0f;
			} else {
				// The largest sum maps to 95 and smaller ones proportionally down toward 5, e.g.
				// sum 2 of max 8 gives 2/8*90+5 = 27.5.
				score = ((rawScore / maxSum) * 90.0f) + 5.0f;
			}

			// For a matching key the scaled value replaces the raw sum in the same map, so the map
			// handed to SpiderChartGraph holds radii rather than sums.
			graph.put(category, score);
			if (rawScore != null) {
				Float rankScore = rawScore;
				// TreeMap keys must be unique, so a tied sum is nudged up by a random amount below
				// 0.1 instead of overwriting the category already ranked under that value; two
				// categories at 6 become 6 and a value between 6 and 6.1.
				if (scoreToCategory.containsKey(rankScore)) {
					rankScore = rankScore + new Random().nextFloat() / 10.0f;
				}

				scoreToCategory.put(rankScore, category);
			}
		}

		// This runs after drawMiCheckGraph in updateGraph: when the MI graph is drawn, its own
		// ranking decides the buttons and the advice, and this one only when it is not.
		if (mMiCheckGraph == null) {
			fillMiCategoryButtons(scoreToCategory);
		}

		// Colour comes from env_test_graph; the visibility set here is always true, because
		// updateGraph calls this only when mEnvTestVisible is set.
		mEnvTestGraph = new SpiderChartGraph(graph, getResources().getColor(
				R.color.env_test_graph));
		mEnvTestGraph.setVisible(mEnvTestVisible);
		categories.addGraph(mEnvTestGraph);

		result.close();
	}

	/**
	 * Builds the MI check graph from MiScoreModel scores for the current child and date, using the
	 * same 5 to 95 scaling as the environment graph. It then fills the store buttons and advice
	 * from its own ranking.
	 */
	private void drawMiCheckGraph(SpiderChartCategoryList categories, Date date) {
		Map<String, Float> miScores = MiScoreModel.getMiScore(getBaseContext(),
				mChildId, date);
		Map<SpiderChartCategory, Float> graph = new HashMap<SpiderChartCategory, Float>();
		float maxSum = 0;
		for (Entry<String, Float> entry : miScores.entrySet()) {
			String category = entry.getKey();
			float sum = entry.getValue();
			// Negative scores count as 0 for both the radius and maxSum.
			sum = Math.max(sum, 0);

			SpiderChartCategory chartCategory = new SpiderChartCategory(
					category, getTranslation(category), null);
			graph.put(chartCategory, sum);
			maxSum = Math.max(maxSum, sum);
		}

		// ranking uses the raw scores; categories without a score get a tiny random one
		SortedMap<Float, SpiderChartCategory> scoreToCategory = new TreeMap<Float, SpiderChartCategory>();
		for (SpiderChartCategory category : categories) {
			Float rawScore = graph.get(category);
			Float score;
			if (rawScore == null || maxSum == 0) {
				score = 5.0f;
			} else {
				score = ((rawScore / maxSum) * 90.0f) + 5.0f;
			}

			graph.put(category, score);
			// Unlike the environment graph, every category is ranked. One without a score gets a
			// random key below 0.01, placing it beneath any category scoring 0.01 or more and
			// making it a likely pick for the two lowest-ranked buttons.
			Float rankScore = rawScore;
			if (rankScore == null) {
				rankScore = (new Random().nextFloat()) / 100.0f;
			}

			// A tie adds a random amount below 0.01 to keep TreeMap keys distinct, e.g. two scores
			// of 3 become 3 and a value between 3 and 3.01.
			if (scoreToCategory.containsKey(rankScore)) {
				rankScore = rankScore + new Random().nextFloat() / 100.0f;
			}

			scoreToCategory.put(rankScore, category);
		}

		// Registered on categories so the chart view draws it in the mi_check_graph colour;
		// assigning the field here is what switches fillMiCategoryButtons to the MI advice.
		mMiCheckGraph = new SpiderChartGraph(graph, getResources().getColor(
				R.color.mi_check_graph));
		mMiCheckGraph.setVisible(mMiCheckVisible);
		categories.addGraph(mMiCheckGraph);

		fillMiCategoryButtons(scoreToCategory);
	}

	/**
	 * Fills four store buttons from a ranking sorted ascending by score. The two lowest keys go to
	 * top_rank5 and top_rank5_2, the two highest to high_rank1 and high_rank1_2, and each button
	 * carries its category as a tag for onShowStoreClick. ranking may be null only when neither
	 * graph can be drawn, because then it is never read.
	 */
	private void fillMiCategoryButtons(SortedMap<Float, SpiderChartCategory> ranking) {
		View showEnvAdvicePanel = findViewById(R.id.show_env_advice_panel);
		View showMiAdvicePanel = findViewById(R.id.show_mi_advice_panel);
		View noAdviceAvailable = findViewById(R.id.no_advice_available);
		TextView miAdviceText = (TextView) findViewById(R.id.mi_advice_text);
		TextView envTestAdviceText = (TextView) findViewById(R.id.env_test_advice_text);
		// Whenever either graph could be drawn, ranking must hold at least four entries, since
		// firstKey and lastKey throw NoSuchElementException on an empty map. The test uses the
		// data thresholds, not the visibility toggles.
		if (canDrawEnvGraph() || canDrawMiGraph()) {
			showMiAdvicePanel.setVisibility(View.VISIBLE);
			showEnvAdvicePanel.setVisibility(View.VISIBLE);

			SpiderChartCategory toprank5 = ranking.get(ranking.firstKey());
			// Each pick is removed before the next, so the following firstKey or lastKey returns a
			// different category; with exactly four entries the lowest two and highest two are
			// disjoint.
			ranking.remove(ranking.firstKey());
			Button topRank5Button = (Button) findViewById(R.id.top_rank5);
			topRank5Button.setTag(toprank5);
			topRank5Button
					.setCompoundDrawablesWithIntrinsicBounds(
							new BitmapDrawable(getResources(), toprank5
									.getCoverBitmap()), null, null, null);
			topRank5Button.setText(toprank5.getName());

			SpiderChartCategory toprank5_2 = ranking.get(ranking.firstKey());
			ranking.remove(ranking.firstKey());
			Button topRank5Button_2 = (Button) findViewById(R.id.top_rank5_2);
			topRank5Button_2.setTag(toprank5_2);
			topRank5Button_2
					.setCompoundDrawablesWithIntrinsicBounds(
							new BitmapDrawable(getResources(), toprank5_2
									.getCoverBitmap()), null, null, null);
			topRank5Button_2.setText(toprank5_2.getName());

			// lastKey is the highest score, so high_rank1 gets the strongest category and
			// high_rank1_2 the second strongest.
			SpiderChartCategory toprank1 = ranking.get(ranking.lastKey());
			ranking.remove(ranking.lastKey());
			Button toprank1Button = (Button) findViewById(R.id.high_rank1);
			toprank1Button.setTag(toprank1);
			toprank1Button
					.setCompoundDrawablesWithIntrinsicBounds(
							new BitmapDrawable(getResources(), toprank1
									.getCoverBitmap()), null, null, null);
			toprank1Button.setText(toprank1.getName());

			SpiderChartCategory toprank1_2 = ranking.get(ranking.lastKey());
			ranking.remove(ranking.lastKey());
			Button toprank1Button_2 = (Button) findViewById(R.id.high_rank1_2);
			toprank1Button_2.setTag(toprank1_2);
			toprank1Button_2.setText(toprank1_2.getName());
			toprank1Button_2
					.setCompoundDrawablesWithIntrinsicBounds(
							new BitmapDrawable(getResources(), toprank1_2
									.getCoverBitmap()), null, null, null);

			String childName = ChildModel.getName(getBaseContext(), mChildId);

			// MI CHECK, when its graph is drawn
			if (mMiCheckGraph != null) {
				String adviceTemplate = getString(R.string.advice_mi_check);
				// Arguments are, in order, the child name, the two highest-ranked categories and
				// the lowest; the second-lowest appears only on its button.
				String advice = String.format(adviceTemplate, childName,
						toprank1.getName(), toprank1_2.getName(),
						toprank5.getName());
				noAdviceAvailable.setVisibility(View.GONE);
				miAdviceText.setVisibility(View.VISIBLE);
				miAdviceText.setText(advice);
				envTestAdviceText.setVisibility(View.GONE);
			}
			// ENV TEST
			else if (mEnvTestVisible) {
				// Reached only when no MI graph was drawn in this pass: the environment advice is
				// shown if its toggle is on, otherwise the no-advice view.
				String envAdviceTemplate = getString(R.string.advice_env_test);
				String envAdvice = String.format(envAdviceTemplate, childName,
						toprank1.getName(), toprank1_2.getName(),
						toprank5.getName());
				noAdviceAvailable.setVisibility(View.GONE);
				miAdviceText.setVisibility(View.GONE);
				envTestAdviceText.setVisibility(View.VISIBLE);
				envTestAdviceText.setText(envAdvice);
			} else {
				noAdviceAvailable.setVisibility(View.VISIBLE);
				miAdviceText.setVisibility(View.GONE);
				envTestAdviceText.setVisibility(View.GONE);
			}
		} else {
			// Neither data threshold is met: both button panels are hidden and only the no-advice
			// message remains.
			showEnvAdvicePanel.setVisibility(View.GONE);
			showMiAdvicePanel.setVisibility(View.GONE);
			noAdviceAvailable.setVisibility(View.VISIBLE);

			miAdviceText.setVisibility(View.GONE);
			envTestAdviceText.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the seek bar position to a date between the child's first MI answer and now, treating
	 * progress as a percentage of that span. Example: first answer 10 days ago and progress 50
	 * give a date 5 days ago; progress 100 gives now.
	 */
	private Date getHistoryDate() {
		int progress = ((SeekBar) findViewById(R.id.mi_check_history_seek))
				.getProgress();
		long today = new Date().getTime();
		Date firstAnswerDate = MiScoreModel.getFirstAnswerDate(
				getBaseContext(), mChildId);

		// Multiplying by progress before dividing by 100 keeps the remainder of the millisecond
		// span from being lost to long division.
		long diff = (today - firstAnswerDate.getTime()) * progress / 100;
		long toDate = firstAnswerDate.getTime() + diff;
		return new Date(toDate);
	}

	/**
	 * Counts the option rows for the current child through a count(*) projection and reads the
	 * single result row.
	 */
	private int getMiQuestionAnswerCount() {
		Cursor result = getContentResolver().query(
				PrimebookProvider.URI_CHILD_CHOOSES_OPTION,
				new String[] { "count(*) AS counter" }, "child_id=" + mChildId,
				null, null);
		result.moveToFirst();
		int answered = result.getInt(result.getColumnIndexOrThrow("counter"));
		result.close();
		return answered;
	}

	/**
	 * Looks up the R.string field named graph_ plus the lower-cased category, so a category id ABC
	 * needs a string resource graph_abc. Locale.US keeps the lower-casing independent of the
	 * device language, and a missing field becomes a RuntimeException naming it.
	 */
	private String getTranslation(String category) {
		String field = "graph_" + category.toLowerCase(Locale.US);
		try {
			Field f = R.string.class.getField(field);
			int localeStringId = f.getInt(null);
			return getResources().getString(localeStringId);
		} catch (Exception e) {
			throw new RuntimeException("Field is not defined! (" + field + ")",
					e);
		}
	}

	/**
	 * Builds one chart category per entry of categories, matched by index with categories_types
	 * and categories_ic, so the three arrays must stay in the same order. Each category gets a
	 * square icon and a subtitle of correct over answered questions from MiScoreModel for
	 * fromDate, e.g. (3/5).
	 */
	private SpiderChartCategoryList initCategories(Date fromDate) {
		List<SpiderChartCategory> categoryList = new ArrayList<SpiderChartCategory>();
		String[] labels = getResources().getStringArray(R.array.categories);
		String[] types = getResources()
				.getStringArray(R.array.categories_types);

		TypedArray ids = getResources().obtainTypedArray(R.array.categories_ic);
		int desiredSize = getResources().getDimensionPixelSize(
				R.dimen.graph_icon_size);

		for (int i = 0; i < labels.length; i++) {
			String label = labels[i];
			String cType = types[i];
			int resId = ids.getResourceId(i, -1);

			Bitmap coverImage = BitmapFactory.decodeResource(getResources(),
					resId);
			// Icons are scaled to a graph_icon_size square, ignoring their aspect ratio, with
			// filtering on.
			coverImage = Bitmap.createScaledBitmap(coverImage, desiredSize,
					desiredSize, true);

			int score = MiScoreModel.getCorrectAnsweredQuestionsForCategory(
					getBaseContext(), mChildId, cType, fromDate);
			int scoreAll = MiScoreModel.getAnsweredQuestionsForCategory(
					getBaseContext(), mChildId, cType, fromDate);
			categoryList.add(new SpiderChartCategory(cType, label, "(" + score
					+ "/" + scoreAll + ")", coverImage));
		}
		// The TypedArray is recycled only after every resource id has been read, as the framework
		// requires.
		ids.recycle();
		SpiderChartCategoryList categories = new SpiderChartCategoryList(
				categoryList);

		// The view gets this list before any graph exists; the draw methods add their graphs to
		// the same object afterwards, and updateGraph's invalidate makes the view redraw with
		// them.
		mGraph.setCategories(categories);

		return categories;
	}

	@SuppressLint("NewApi")
	private void setTitleBar() {
		// Before Honeycomb the custom title layout is applied only if onCreate obtained the
		// feature. From Honeycomb on, the same titlebar layout becomes the action bar's custom
		// view, and from Ice Cream Sandwich on the split bar gets the background too.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (mSupportsCustomTitle) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
						R.layout.titlebar);
			}
		} else {
			final ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setCustomView(R.layout.titlebar);
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_titlebar));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setSplitBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_titlebar));
				actionBar.setHomeButtonEnabled(false);
			}
		}

		ImageView titleImage = (ImageView) findViewById(R.id.logo);
		// Guarded because findViewById returns null when no view with this id is attached.
		if (titleImage != null) {
			titleImage.setImageResource(R.drawable.logo);
		}
	}

	final void showSidebarWith(Fragment pane) {
		final FragmentManager fm = getSupportFragmentManager();
		// Replacing the shown pane with itself (the open listener does) would re-add it without
		// its container, leaving the sidebar empty.
		if (fm.findFragmentById(R.id.sidebar) == pane) {
			return;
		}
		final FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.sidebar, pane);
		ft.commit();
		// Runs the replacement at once, so the pane is in place when the caller opens the menu
		// right after.
		fm.executePendingTransactions();

		// Remembered so the menu's open listener restores this pane.
		mLastFragment = pane;
	}

	/**
	 * Full redraw path; each call re-queries scores and decodes icons. Categories must be rebuilt
	 * before graphs are added, and mMiCheckGraph must be cleared before the MI step. The MI step
	 * must also run before the environment step so that its ranking takes precedence for the
	 * buttons.
	 */
	final void updateGraph() {
		Date date = getHistoryDate();

		String dateString = DateFormat.getDateInstance(DateFormat.LONG,
				Locale.getDefault()).format(date);
		TextView dateView = (TextView) findViewById(R.id.mi_check_current_date);
		dateView.setText(dateString);

		SpiderChartCategoryList categories = initCategories(date);
		// Set again only if the MI graph is drawn now.
		mMiCheckGraph = null;

		// Toggle icons are reset to the hidden state first and switched to visible only when the
		// graph is actually drawn, so a graph lacking data shows as off even when its toggle is
		// on.
		mChildGraphButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.toggle_invisible_icon, 0, 0, 0);
		if (canDrawMiGraph() && mMiCheckVisible) {
			drawMiCheckGraph(categories, date);
			mChildGraphButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.toggle_visible_icon, 0, 0, 0);
		}
		mEnvGraphButton.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.toggle_invisible_icon, 0, 0, 0);
		if (canDrawEnvGraph() && mEnvTestVisible) {
			drawEnvTestGraph(categories, date);
			mEnvGraphButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.toggle_visible_icon, 0, 0, 0);
		}
		// When neither threshold is met this clears the advice area, and null is passed because
		// ranking is not read then. If a graph could be drawn but is switched off, no call is made
		// and the panels keep what they showed before.
		if (!canDrawMiGraph() && !canDrawEnvGraph()) {
			fillMiCategoryButtons(null);
		}

		mGraph.invalidate();
	}

	private void updateTitle() {
		// Reads the child from Preferences rather than mChildId, so the two have to be kept in
		// step, as onChildSelected does.
		long id = Preferences.getCurrentChildId(getApplicationContext());
		String name = ChildModel.getName(this, id);
		String content = String.format(getString(R.string.child_title), name);

		TextView titleView = (TextView) findViewById(R.id.title);
		if (titleView != null) {
			titleView.setText(content);
		}

		// Without a custom title, which is always the case from Honeycomb on where the flag stays
		// false, the window title is set as well.
		if (!mSupportsCustomTitle) {
			setTitle(getResources().getString(R.string.pref_mi_check));
		}
	}

	public void acceptMsg(MsgDialog dialog) {
		// Only the dialog shown by onToggleEnvTest, tagged DIALOG_ENV_CHART, leads somewhere: it
		// opens the environment test in the side menu.
		if (dialog.getTag().equals(DIALOG_ENV_CHART)) {
			showSidebarWith(mEnvTestFragment);
			getSlidingMenu().showMenu();
		}
	}

	public void cancelMsg(MsgDialog dialog) {

	}

	public void deleteChild(ChildDelDialog dialog, long id) {
		// Deleting the current child sends the user back to LauncherActivity in a cleared task
		// (CLEAR_TASK from Honeycomb on, CLEAR_TOP before). Deleting any other child goes to
		// onChildDeleted.
		long currentChildId = Preferences.getCurrentChildId(this);
		ChildModel.deleteChild(this, id);
		if (currentChildId == id) {
			// switch child

			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			startActivity(intent);

		} else {
			onChildDeleted(id);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs the share for the current child whatever the result code.
		if (requestCode == TAG_SHARE_ACTION) {
			long childId = Preferences.getCurrentChildId(this);
			Flurry.shareMiEvent(this, childId);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onCategoryClick(int id) {

		// id indexes categories_description, so it must be within that array; the dialog closes on
		// back or an outside touch.
		String[] description = getResources().getStringArray(
				R.array.categories_description);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(description[id]);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		// Show the explanation dialog
		alert.show();
	}

	public void onChildDeleted(long id) {
		// Finishes only if the deleted child is the one charted here.
		if (mChildId == id) {
			finish();
		}
	}

	public void onChildSelected(long childId) {
		// Stored first because updateTitle reads the child from Preferences, then the chart is
		// redrawn and the side menu closed.
		Preferences.setCurrentChildId(this, childId);
		mChildId = childId;

		updateTitle();
		updateGraph();
		getSlidingMenu().showContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set up Activity Window
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// requestWindowFeature must run before setContentView, and its result records whether
			// the custom title can be used.
			mSupportsCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		setContentView(R.layout.activity_graph);

		mGraph = (SpiderChartView) findViewById(R.id.spider_chart);
		mGraph.setOnCategoryClickListener(this);
		float labelSize = getResources().getDimension(R.dimen.graph_label_size);
		mGraph.setLabelSize(labelSize);

		mEnvGraphButton = (Button) findViewById(R.id.show_env_test);
		mChildGraphButton = (Button) findViewById(R.id.show_mi_check);

		mChildId = Preferences.getCurrentChildId(getBaseContext());
		// Without a selected child there is nothing to chart, so the user is told and the activity
		// closes.
		if (mChildId == -1) {
			Toast.makeText(getBaseContext(),
					"You do not have a child selected!", Toast.LENGTH_LONG)
					.show();
			finish();
		}

		setTitleBar();

		// instantiate the side menu
		SlidingMenu menu = getSlidingMenu();
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setShadowWidthRes(R.dimen.shadow_width);

		mLastFragment = mChildListFragment;

		// labels_shift_mi_check is a boolean resource, so the menu sizing mode can differ by
		// device configuration.
		boolean behindContent = getResources().getBoolean(
				R.bool.labels_shift_mi_check);
		if (behindContent) {
			// Leave part of the content visible beside the menu.
			menu.setBehindOffsetRes(R.dimen.shadow_width_reduced);
		} else {
			// Give the side menu a fixed width.
			menu.setBehindWidthRes(R.dimen.mi_check_sidebar_width);
		}

		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			public void onOpen() {
				// Re-shows the remembered pane; showSidebarWith returns early if it is already
				// there.
				showSidebarWith(mLastFragment);
			}
		});

		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			public void onClose() {
				// Closing the menu may follow a child change or new test answers, so the chart is
				// rebuilt. The completion flag and analytics event are recorded only the first
				// time the test is found fully answered.
				updateGraph();
				// remember that the environment test has been finished
				if (canDrawEnvGraph() && !Preferences.isEnvTestFinished(MiGraphActivity.this)) {
					Preferences.setEnvTestFinished(MiGraphActivity.this);
					Flurry.completedEnvTestEvent();
				}
			}
		});

		setBehindContentView(R.layout.menu_frame);
		setSlidingActionBarEnabled(false);

		SeekBar dateSeek = (SeekBar) findViewById(R.id.mi_check_history_seek);
		dateSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar v) {
				// Redraws only when the drag ends, because each updateGraph runs several queries
				// and icon decodes; intermediate progress is ignored.
				updateGraph();
			}

			public void onStartTrackingTouch(SeekBar v) {
			}

			public void onProgressChanged(SeekBar sb, int progress,
					boolean fromUser) {
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.graph, menu);
		return true;
	}

	public void onDialogNegativeClick(DialogFragment dialog) {

	}

	public void onDialogPositiveClick(DialogFragment dialog, long id,
			String name, GregorianCalendar birthday, boolean isFemale) {
		StringBuilder DEBUG_LOG = new StringBuilder();
		DEBUG_LOG.append("Add or Update child ").append(id).append(" name: ").append(name);
		// Ignores input without a name or birthday. A negative id means a new child, which becomes
		// current only if it is the sole child; an existing child is updated in place.
		if (name == null || birthday == null || name.equals(""))
			return;

		if (id < 0) {
			id = ChildModel.addChild(this, name, birthday, isFemale);
			if (ChildModel.getChildCount(MiGraphActivity.this) == 1) {
				Preferences.setCurrentChildId(this, id);
				onChildSelected(id);
			}
		} else {
			DEBUG_LOG.append("Update child ").append(id).append(" name: ").append(name);
			ChildModel.updateChild(this, id, name, birthday, isFemale);
			// The title and the advice name the current child, so they are shown anew.
			updateTitle();
			updateGraph();
		}
	}

	public void onExplanationButtonClick(View view) {
		// Shows the chart explanation as a message dialog; its tag alert_dialog matches no branch
		// of acceptMsg.
		MsgDialog dialog = MsgDialog.getInstance(this,
				getString(R.string.chart_explanation_warning), true, false);

		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "alert_dialog");

	}

	public void onMiAboutClicked(View view) {
		// The chart view writes its current image to a file named .mi_graph.jpg, and the returned
		// path is handed to the dialog.
		String file = mGraph.saveGraphToFile(this, ".mi_graph.jpg");

		MiGraphDialog dialog = MiGraphDialog.getInstance(this, file);
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "dialog_about_mi");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two sidebar items only switch the pane and open the menu. Home clears activities
		// above BookshelfActivity2 and the store opens with TASK_ON_HOME, and both close this
		// activity.
		switch (item.getItemId()) {
		case R.id.actionbar_selector:
			showSidebarWith(mChildListFragment);
			getSlidingMenu().showMenu();
			break;

		case R.id.actionbar_quiz:
			showSidebarWith(mEnvTestFragment);
			getSlidingMenu().showMenu();
			break;

		case R.id.action_menu_home:
			Intent main2Intent = new Intent(this, BookshelfActivity2.class);
			main2Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(main2Intent);
			finish();
			break;

		case R.id.action_menu_store:
			Intent storeIntent = new Intent(this, StoreActivity.class);
			storeIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			startActivity(storeIntent);
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws on each resume so answers given elsewhere show up.
		updateTitle();
		updateGraph();
	}

	public void onShowStoreClick(View view) {
		// The tag is set by fillMiCategoryButtons, and before any fill it is null and only a log
		// line results. The store receives a filter map keyed mi_category with the category id.
		SpiderChartCategory category = (SpiderChartCategory) view.getTag();

		if (category == null) {
			Log.e(TAG, "Category is null");
		} else {
			HashMap<String, Object> filter = new HashMap<String, Object>();
			filter.put("mi_category", category.getId());

			Intent storeIntent = new Intent(this, StoreActivity.class);
			storeIntent.putExtra("extra_filter", filter);
			storeIntent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			startActivity(storeIntent);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop.
		Flurry.initSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Flurry.closeSession(this);
	}

	public void onToggleEnvTest(View v) {
		// Toggling needs the full test answered. Otherwise a dialog tagged DIALOG_ENV_CHART offers
		// the test, and acceptMsg opens it when accepted.
		if (canDrawEnvGraph()) {
			mEnvTestVisible = !mEnvTestVisible;
			updateGraph();
		} else {
			String cancel = getString(android.R.string.cancel);
			MsgDialog dialog = MsgDialog.getInstance(this,
					getString(R.string.graph_env_hint),
					getString(R.string.goto_env_test), cancel);
			dialog.setCancelable(true);
			dialog.show(getSupportFragmentManager(), DIALOG_ENV_CHART);
		}
	}

	public void onToggleMiCheck(View v) {
		// With fewer than three answers the warning dialog is shown instead; acceptMsg has no
		// branch for its tag.
		if (canDrawMiGraph()) {
			mMiCheckVisible = !mMiCheckVisible;
			updateGraph();
		} else {
			MsgDialog dialog = MsgDialog.getInstance(this,
					getString(R.string.chart_warning), true, false);

			dialog.setCancelable(true);
			dialog.show(getSupportFragmentManager(), DIALOG_MI_CHART);
		}
	}

	/**
	 * Writes the chart to a JPEG file and offers it with a localised text and subject naming the
	 * child. The chooser is started for a result so onActivityResult can log the share; if saving
	 * fails only a warning is logged.
	 */
	public void shareMiGraph(View v) {
		long childId = Preferences.getCurrentChildId(this);
		String childName = ChildModel.getName(this.getApplicationContext(),
				childId);
		String file = mGraph.saveGraphToFile(this, ".mi_graph.jpg");

		if (file == null) {
			Log.w(TAG, "Could not save mi graph");
		} else {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			String text = getApplicationContext().getString(R.string.share_mi);
			String subject = String.format(
					getApplicationContext().getString(R.string.share_subject),
					childName);
			String sharedText = String.format(text, childName);
			String title = getApplicationContext().getString(
					R.string.share_title);

			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + file));
			startActivityForResult(Intent.createChooser(sharingIntent, title),
					TAG_SHARE_ACTION);
		}

	}

	public void showEnvTest(View v) {
		// Opens the environment test pane in the side menu, the same as the quiz action item.
		showSidebarWith(mEnvTestFragment);
		getSlidingMenu().showMenu();
	}
}
