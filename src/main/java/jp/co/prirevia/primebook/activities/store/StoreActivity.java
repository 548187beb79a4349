package jp.co.prirevia.primebook.activities.store;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.MiFilterHelper.FilterChangedListener;
import jp.co.prirevia.primebook.activities.store.account.AccountUtilities;
import jp.co.prirevia.primebook.activities.store.billing.AbstractBillingActivity;
import jp.co.prirevia.primebook.contentprovider.model.StoreModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.DownloadUtility;
import jp.co.prirevia.primebook.service.jsonparser.database.CursorStoreBook;
import jp.co.prirevia.primebook.service.jsonparser.database.UnknownBookIdException;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

public class StoreActivity extends AbstractBillingActivity implements
		OnSharedPreferenceChangeListener,
		LoaderManager.LoaderCallbacks<Cursor>, OnItemClickListener,
		FilterChangedListener {
	private static final String TAG = StoreActivity.class.getSimpleName();

	public static final String EXTRA_BOOK_ID = "extra_book_id";
	public static final String EXTRA_FILTER = "extra_filter";
	public static final String FILTER_GENRE = "category_id";
	public static final String FILTER_AGE = "age";
	public static final String FILTER_LANGUAGE = "language";
	public static final String FILTER_MI_CATEGORY = "mi_category";

	public static final Map<String, String> FILTER_SELECTION_MAP;

	static {
		final Map<String, String> tmp = new HashMap<String, String>();
		tmp.put(FILTER_AGE, "age=?");
		tmp.put(FILTER_LANGUAGE,
				"exists (select * from store_supported_langs where "
						+ "store_supported_langs.book_id=store_books._id AND "
						+ "store_supported_langs.language_code=?)");
		tmp.put(FILTER_MI_CATEGORY,
				"exists (select * from store_mi_categories where "
						+ "store_mi_categories.internal_book_id=store_books._id AND "
						+ "store_mi_categories.mi_category=?)");
		// Genre filters compare against the server id of the book, while the MI category filter
		// compares against the local _id, so the two joins use different book columns.
		tmp.put(FILTER_GENRE,
				"exists (select * from genres_books where "
						+ "genres_books.book=store_books.book_server_id AND "
						+ "genres_books.genre=?)");
		FILTER_SELECTION_MAP = Collections.unmodifiableMap(tmp);
	}

	private static final int LOADER_ID = 0x01768def;

	private CursorAdapter mAdapter;

	private MiFilterHelper mFilterHelper;

	private final Map<String, String> mFilters = new HashMap<String, String>();
	private final Map<String, String> mGenres = new HashMap<String, String>();

	boolean mIsSyncAdapterApplying;

	/** Handle of the registered sync status listener, removed again in onDestroy */
	private Object mSyncStatusHandle;

	/**
	 * Describes when we are about to tell the UI that the SyncAdapter is doing
	 * something
	 */
	private final SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
		@Override
		public void onStatusChanged(int which) {
			checkSyncAdapterState();
		}
	};

	private final BroadcastReceiver mSyncBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra counts as still synchronizing.
			mIsSyncAdapterApplying = intent.getBooleanExtra(
					"is_synchronizing", true);
			// A finished sync may have brought other genres and languages for the filters.
			if (!mIsSyncAdapterApplying) initFilterSpinner();
			checkSyncAdapterState();
		}
	};

	private void askDownloadSettingsIfNecessary() {
		if (!isFinishing()) {
			// The dialog appears only while the user has never changed the download setting and a
			// mobile network is available.
			if (Preferences.isDownloadSettingUnchanged(this)
					&& DownloadUtility.isMobileNetworkAvailable(getBaseContext())) {
				final Builder builder = new Builder(new ContextThemeWrapper(
						this, R.style.Theme_Primebook));
				builder.setMessage(R.string.dlg_msg_download_settings_change);
				builder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// "No" keeps mobile downloads allowed and "Yes" switches them off,
								// so the question in the message is worded as a change away from
								// mobile use.
								Preferences.setUseMobile(getBaseContext(), true);

							}
						});
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								Preferences.setUseMobile(getBaseContext(), false);
							}
						});
				builder.setCancelable(true);
				final AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}

	/**
	 * Checks if the sync adapter is currently syncing. If so, the progress view
	 * is shown. Otherwise the list is shown again.
	 */
	final void checkSyncAdapterState() {
		// Progress is shown only when the framework reports an active or pending sync and the last
		// broadcast did not report the sync as finished; either one alone is not enough.
		final Account account = AccountUtilities.createSyncAccount(getBaseContext());
		showProgress((ContentResolver.isSyncActive(account, "jp.co.prirevia.primebook.provider")
				|| ContentResolver.isSyncPending(account, "jp.co.prirevia.primebook.provider"))
				&& mIsSyncAdapterApplying);
	}

	private void initFilterSpinner() {
		final View filterView = findViewById(R.id.store_filter_layout);
		mFilterHelper = new MiFilterHelper(this, mFilters);
		mFilterHelper.initFilters(filterView);
		mFilterHelper.setFilterChangeListener(this);

		final Map<String, String> genres = new HashMap<String, String>();
		final Cursor categoryCursor = getContentResolver().query(
				PrimebookProvider.URI_STORE_GENRE,
				new String[] { "name",
						"server_genre_id" }, null, null, null);
		genres.clear();
		// getColumnIndexOrThrow fails early if the genre table does not have the expected columns.
		final int nameIndex = categoryCursor.getColumnIndexOrThrow("name");
		final int idIndex = categoryCursor
				.getColumnIndexOrThrow("server_genre_id");
		while (categoryCursor.moveToNext()) {
			final String name = categoryCursor.getString(nameIndex);
			final String serverId = categoryCursor.getString(idIndex);
			genres.put(serverId, name);
		}
		// The cursor is read completely before the genres are handed on, and it is closed only
		// after that.
		onGenreChanged(genres);
		categoryCursor.close();
	}

	/**
	 * Restarts the loader so the list is queried again with the current
	 * filters.
	 */
	private void refreshList() {
		// Destroying before init forces onCreateLoader to run again and rebuild the selection from
		// the current filters; initLoader alone would reuse the existing loader and its old query.
		getSupportLoaderManager().destroyLoader(LOADER_ID);
		getSupportLoaderManager().initLoader(LOADER_ID, null, this);
	}

	private void setAdapter(final AbsListView list, final ListAdapter adapter) {
		// GridView and ListView are handled explicitly because AbsListView.setAdapter is not
		// available before API 11.
		if (list instanceof GridView) {
			((GridView) list).setAdapter(adapter);
		} else if (list instanceof ListView) {
			((ListView) list).setAdapter(adapter);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			list.setAdapter(adapter);
		} else {
			// AbsListView.setAdapter is only available from API 11 on
			throw new RuntimeException(
					"Unknown instance of AbsListView used. We only support ListView and GridView in API < 11!");
		}
	}

	private void showDetailDialog(final StoreBook book) {
		final Bundle args = new Bundle();
		// Only the book id goes into the arguments, so the dialog can rebuild itself from the id
		// after being recreated.
		args.putSerializable(BookDetailDialog.EXTRA_BOOK, book.getBookId());
		final FragmentManager manager = getSupportFragmentManager();
		final BookDetailDialog df = new BookDetailDialog();
		df.setArguments(args);
		df.show(manager, BookDetailDialog.FRAGMENT_TAG);
	}

	/**
	 * Takes care of displaying either list or progress. If no progress is to be
	 * shown and the store has no books, an error message is shown and the
	 * activity finishes.
	 * 
	 * @param on
	 *            whether the progress view is shown instead of the list
	 */
	private void showProgress(final boolean on) {
		final View progress = findViewById(R.id.store_progress_layout);
		final View list = findViewById(R.id.store_list);
		// Sync status callbacks may arrive off the main thread, so view changes are posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (on) {
					progress.setVisibility(View.VISIBLE);
					list.setVisibility(View.INVISIBLE);
				} else {
					// When syncing has ended and the local store holds no books, there is nothing
					// to show, so the user is told and the activity closes instead of showing an
					// empty list.
					if (StoreModel.getBookCount(getApplicationContext()) <= 0L) {
						inform(getString(R.string.err_dlg_blocking_download));
						finish();
					} else {
						progress.setVisibility(View.GONE);
						list.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	private void startSyncAdapter() {
		// let Android sync our local database with the server's
		AccountUtilities.startSyncAdapter(getApplicationContext());
	}

	@Override
	public int getTitleTemplateResource() {
		return R.string.title_template_book_store;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity);

		// Create an empty adapter we will use to display the loaded data.
		mAdapter = new BookStoreDbAdapter(this, null,
				CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		final AbsListView list = (AbsListView) findViewById(R.id.store_list);
		setAdapter(list, mAdapter);
		list.setOnItemClickListener(this);

		final Bundle extra = getIntent().getExtras();
		String bookId = null;
		if (extra != null) {
			bookId = extra.getString(EXTRA_BOOK_ID);
			final Object filter = extra.get(EXTRA_FILTER);
			// Only a Map extra is used as a filter; keys and values are turned into strings with
			// toString, and a null key or value throws.
			if (filter != null && filter instanceof Map<?, ?>) {
				for (final Entry<?, ?> entry : ((Map<?, ?>) filter).entrySet()) {
					final String key = entry.getKey().toString();
					final String value = entry.getValue().toString();
					mFilters.put(key, value);
				}
			}
		}

		initFilterSpinner();

		if (bookId != null) {
			try {
				final StoreBook book = new CursorStoreBook(this, bookId);
				showDetailDialog(book);
			} catch (final UnknownBookIdException e) {
				// A book id passed in the intent must exist in the local store; an unknown id
				// aborts creation of the activity.
				throw new IllegalArgumentException("Book id is not in database present!");
			}
		}

		// The receiver is registered here and unregistered in onDestroy, so both stay paired for
		// the activity's lifetime.
		registerReceiver(mSyncBroadcastReceiver, new IntentFilter(
				"jp.co.prirevia.primebook.sync_state"));

		startSyncAdapter();

		// load book data from local database
		refreshList();

		// The initial state comes from the framework because no broadcast has arrived yet: the sync
		// just requested counts while it is pending. After this, the broadcast and the status
		// observer keep the view up to date.
		final Account account = AccountUtilities.createSyncAccount(getBaseContext());
		mIsSyncAdapterApplying = ContentResolver.isSyncActive(account, "jp.co.prirevia.primebook.provider")
				|| ContentResolver.isSyncPending(account, "jp.co.prirevia.primebook.provider");
		checkSyncAdapterState();
		// get notified as soon as the SyncAdapter goes ON or OFF
		mSyncStatusHandle = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_PENDING
						| ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
				mSyncStatusObserver);
		// checkSyncAdapterState may already have called finish when the store is empty, so no
		// dialog is shown in that case.
		if (!isFinishing()) {
			askDownloadSettingsIfNecessary();
		}
	}

	/**
	 * Called when a new Loader needs to be created
	 */
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// "1=1" lets every filter be joined with a leading " and " without special-casing the
		// first one; with no filters the query returns all store books.
		final StringBuilder selection = new StringBuilder("1=1");
		final List<String> selectionItems = new ArrayList<String>();
		for (final Entry<String, String> filter : mFilters.entrySet()) {
			final String column = filter.getKey();
			final String value = filter.getValue();
			selection.append(" and ");
			// Each filter key must be one of the FILTER_* constants; an unknown key makes the map
			// return null and the literal "null" is appended to the SQL. Values are bound through
			// "?" placeholders in the same order as the appended clauses, so the clause and its
			// argument are added together in one pass.
			selection.append(FILTER_SELECTION_MAP.get(column));
			selectionItems.add(value);
		}
		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		return new CursorLoader(this, PrimebookProvider.URI_STORE_BOOK,
				new String[] { BaseColumns._ID, "book_server_id" },
				selection.toString(), selectionItems.toArray(new String[0]),
				"is_free DESC, name");
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater the_menu = getMenuInflater();
		the_menu.inflate(R.menu.main_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// super.onDestroy runs first, and the receiver and listener are released after it.
		unregisterReceiver(mSyncBroadcastReceiver);
		if (mSyncStatusHandle != null) {
			ContentResolver.removeStatusChangeListener(mSyncStatusHandle);
			mSyncStatusHandle = null;
		}
	}

	@Override
	public void onFilterChanged(final Map<String, String> filter) {
		Flurry.filterChangeEvent(filter);
		// The map is replaced as a whole, so the next query sees exactly the new filter set and
		// none of the old keys.
		synchronized (mFilters) {
			mFilters.clear();
			mFilters.putAll(filter);
		}
		refreshList();
	}

	public void onGenreChanged(final Map<String, String> genres) {
		synchronized (mGenres) {
			mGenres.clear();
			mGenres.putAll(genres);
			// mFilterHelper is null when this is called before initFilterSpinner has created it;
			// the genres are still stored.
			if (mFilterHelper != null) {
				mFilterHelper.onGenreChanged(genres);
			}
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> adapter, final View v, final int pos,
			final long id) {
		final Cursor c = mAdapter.getCursor();
		// The position from the click matches the cursor row because the adapter is backed by this
		// same cursor.
		c.moveToPosition(pos);
		final String bookId = c.getString(c.getColumnIndexOrThrow("book_server_id"));
		try {
			final StoreBook book = new CursorStoreBook(this, bookId);
			showDetailDialog(book);
		} catch (final UnknownBookIdException e) {
			Log.e(TAG, "something strange happened!", e);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// Swap the new cursor in. (The framework will take care of closing the
		// old cursor once we return.)
		mAdapter.swapCursor(data);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences preferences,
			final String key) {
		checkSyncAdapterState();
	}

}
