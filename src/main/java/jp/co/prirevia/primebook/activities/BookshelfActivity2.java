/*
 * Shows the current child's books in a grid and hosts a sliding side menu that holds one of three
 * fragments: the child list, the download history or the info panel. The grid is filled by a
 * CursorLoader that reads the child's books from the content provider, and it is restarted
 * whenever the current child or the book set changes. A child-mode lock, kept in Preferences,
 * turns off sliding, the context menu, the options menu and the back key. Holding the lock icon
 * for 3.5 seconds lifts the lock. Dialog and fragment callbacks feed back into updateChild and
 * updateBookshelfGrid so the title and the grid follow every change. onStart schedules a repeating
 * status timer, and onStop cancels it.
 */
package jp.co.prirevia.primebook.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.GregorianCalendar;
import java.util.Timer;

import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.activities.webview.WebViewInterface;
import jp.co.prirevia.primebook.activities.webview.WebViewInterfaceImpl;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.DownloadUtility;
import jp.co.prirevia.primebook.service.PrimebookRefreshIntent;

import org.json.JSONException;

/**
 * Each dialog and sidebar fragment reports its result to this activity through one of these
 * listener interfaces, so user actions there end up in the callbacks below.
 */
public class BookshelfActivity2 extends SlidingFragmentActivity implements
	LoaderCallbacks<Cursor>,
	AdapterView.OnItemClickListener,
	BookDelDialog.BookDelDialogListener,
	BookHistoryListFragment.OnBookDeletedListener, 
	ChildAddDialog.ChildAddDialogListener,
	ChildDelDialog.ChildDelDialogListener,
	ChildListFragment.OnChildSelectedListener,
	ChildModeDialog.ChildModeDialogListener,
	InfoFragment.OnInfoActionListener,
	MsgDialog.MsgDialogListener,
	TermsDialog.TermsDialogListener		
{
	private static final String TAG = BookshelfActivity2.class.getSimpleName();
	/**
	 * restartLoader and destroyLoader both use this id, so destroying it stops the loader that a
	 * restart created.
	 */
	private static final int LOADER_ID = 94748;
	/**
	 * acceptMsg and cancelMsg compare the answering dialog's tag with this value, so only the
	 * mobile-download warning changes the download preferences.
	 */
	private static final String DIALOG_MOBILE_WARN = "dialog_mobile_warn";	
	
	/**
	 * Starts with no cursor. onLoadFinished swaps a cursor in and onLoaderReset swaps it out.
	 */
	private BookshelfAdapter mAdapter = null;
	private GridView mGrid = null;
	private View mProgressView;
	SlidingMenu mSlidingMenu = null;
	/**
	 * The three sidebar fragments are created once in onCreate and reused, so each one keeps its
	 * instance each time it is shown again.
	 */
	private Fragment mChildListFragment = null;	
	private Fragment mDownloadHistoryFragment = null;
	Fragment mInfoFragment = null;
	/**
	 * The open listener shows this fragment again each time the menu opens. It starts as the
	 * download history.
	 */
	Fragment mLastShownFragment = null;
	/**
	 * Holds a value only while the child-mode dialog is up, so a second touch on the lock icon
	 * can't open another dialog. Both click callbacks clear it.
	 */
	ChildModeDialog mChildModeDialog = null;
	/**
	 * Set by setLockView from setTitleBar. The lock-mode methods change its image, so the title
	 * layout must provide R.id.lock_view.
	 */
	private ImageView mLockView = null;
	/**
	 * A cancelled Timer cannot be scheduled again, so onStart builds a new one each time and
	 * onStop cancels it.
	 */
	private Timer mStatusTimer;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView. The result decides whether
		// setTitleBar uses the custom title or the action bar.
		if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) {
			mSupportsCustomTitle  = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.activity_bookshelf_container);
		// Also calls setLockView and updateLockView, so mLockView is set from here on.
		setTitleBar();

		/* behind content */
		this.setBehindContentView(R.layout.activity_bookshelf_sidemenu);
		
		mGrid = (GridView)findViewById(R.id.grid);
		mAdapter = new BookshelfAdapter(this, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		// Long-press menus are registered only when the shelf is unlocked. enableChildMode and
		// disableChildMode keep this registration in step with the lock.
		if (!Preferences.isLockMode(this)) {
			registerForContextMenu(mGrid);
		}
		// prepare sidemenu fragments
		mChildListFragment = new ChildListFragment();
		mDownloadHistoryFragment = new BookHistoryListFragment();
		mLastShownFragment = mDownloadHistoryFragment;
		mInfoFragment = new InfoFragment();

		/* behind menu */
		setSlidingActionBarEnabled(false);
		// customize the SlidingMenu
		mSlidingMenu = this.getSlidingMenu();
		mSlidingMenu.setShadowDrawable(R.drawable.shadow);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		// Sliding is off in lock mode so a child can't swipe the sidebar open.
		if (Preferences.isLockMode(this)) {
			mSlidingMenu.setSlidingEnabled(false);
		} else {
			mSlidingMenu.setSlidingEnabled(true);			
		}
		// HD tablets set the offset of the content left visible, and other devices set the width
		// of the menu itself.
		if (getResources().getBoolean(R.bool.is_tablet_hd) == true) {
			mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_hd);
		} else {
			mSlidingMenu.setBehindWidthRes(R.dimen.slidingmenu_offset);
		}
		// On each open, the info fragment refreshes its volume and the last shown fragment is
		// placed in the sidebar frame again.
		mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				((InfoFragment)mInfoFragment).updateVolume();
				showSidebarWith(mLastShownFragment);
			}
		});
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
			}
		});
		// Loads the current child's books, or tears the loader down when no child is selected.
		updateBookshelfGrid();
		startService(new PrimebookRefreshIntent());
		// A second refresh service start, this time with the UPLOAD_ANSWERS action.
		startService(new PrimebookRefreshIntent("jp.co.prirevia.primebook.service.UPLOAD_ANSWERS"));
	};

	/**
	 * Undoes enableChildMode step by step. Invalidating the options menu lets onPrepareOptionsMenu
	 * allow the menu again.
	 */
	final void disableChildMode() {
		Preferences.removeLock(this);
		mSlidingMenu.setSlidingEnabled(true);
		registerForContextMenu(mGrid);	
		mLockView.setImageResource(R.drawable.ic_action_unlocked_dark);
		((InfoFragment)mInfoFragment).toggleCheck(false);
		refreshOptionsMenu();
		final String text = getApplicationContext().getString(R.string.childmode_unlocked_text);
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Locking needs a current child, which means an id of 0 or more. Without one, only a toast
	 * appears and no lock is stored.
	 */
	private void enableChildMode() {
				
		if (Preferences.getCurrentChildId(this) < 0) {//Cannot enter child mode without a current child
			final String text = getApplicationContext().getString(R.string.child_not_registered_text);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		} else {
			Preferences.setLock(this);
			mSlidingMenu.setSlidingEnabled(false);
			unregisterForContextMenu(mGrid);
			mLockView.setImageResource(R.drawable.ic_action_locked_dark);
			((InfoFragment)mInfoFragment).toggleCheck(true);	
			refreshOptionsMenu();
			final String text = getApplicationContext().getString(R.string.childmode_locked_text);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void openBook(long bookId) {
		// The progress overlay stays up until onResume hides it when the user returns from the
		// player.
		mProgressView.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, BookPlayerActivity.class);
		intent.putExtra("book_id", bookId);
		startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void refreshOptionsMenu(){
		// Before Honeycomb there is nothing to invalidate, because the menu is prepared again each
		// time it opens.
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			/* This triggers onPrepareOptionsMenu() */
			invalidateOptionsMenu();
		}
	}
	// Long press handler for unlocking the screen
	final Handler mLongClickHandler = new Handler();
	/**
	 * Runs only if the finger stays on the lock icon for the full 3500 ms delay. It checks the
	 * lock again because the mode may have changed during the wait. The 150 ms vibration confirms
	 * the unlock.
	 */
	protected final Runnable mLongClicker = new Runnable() {
		@Override
		public void run() {
			if (Preferences.isLockMode(BookshelfActivity2.this)) {
				disableChildMode();
				
				Vibrator v = (Vibrator) BookshelfActivity2.this.getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					v.vibrate(150);	
				}			
			}
		}
	};
	
	/**
	 * When the menu is closed, ACTION_DOWN either schedules the delayed unlock (if locked) or
	 * shows the child-mode dialog (if unlocked). Returning true claims the gesture so the later UP
	 * or CANCEL reaches this listener and can drop the pending unlock.
	 */
	private void setLockView() {
		mLockView = (ImageView) findViewById(R.id.lock_view);
		if (mLockView != null) {
			mLockView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Masking removes the pointer index bits, so the action can be compared with
					// the constants below.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// start unlocking procedure only when the sidebar is not opened 
						if (!mSlidingMenu.isMenuShowing()) {
							if (Preferences.isLockMode(BookshelfActivity2.this) == true) {
								mLongClickHandler.postDelayed(mLongClicker, 3500);
								final String text = getString(R.string.childmode_locked_text);  
								Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
							} else {
								// Enter child mode
								if (mChildModeDialog == null) {
									showChildModeDialog();
								}
							}
						} else {
							// While the sidebar is open, the touch is not consumed, and the rest
							// of this gesture is not sent here.
							return false;
						}
						break;
					// Cancels a pending unlock when the finger lifts, or the touch is cancelled, before
					// the delay runs out.
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						mLongClickHandler.removeCallbacks(mLongClicker);
					}
					return true;
				}
			});
		}		
	}
	
	/**
	 * The field initializer runs at construction, before onCreate, so the value onCreate stores is
	 * not overwritten. It stays false from Honeycomb on, which selects the action bar path.
	 */
	private boolean mSupportsCustomTitle = false;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setTitleBar() {
		if (mSupportsCustomTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_bookshelf_title);
		} else {	
			ActionBar ab = getActionBar();
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowHomeEnabled(false);
			ab.setCustomView(R.layout.activity_bookshelf_title);
			ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawer_background));
			
			if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Split action bar backgrounds exist only from Ice Cream Sandwich on.
				ab.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.drawer_background));
				ab.setHomeButtonEnabled(false);
			}		
		}
		setLockView();
		updateLockView();
	}
	
	/**
	 * The dialog is not cancelable, so only its positive or negative click closes it, and both
	 * clear mChildModeDialog.
	 */
	final void showChildModeDialog() {	
		mChildModeDialog = ChildModeDialog.getInstance(this);
		mChildModeDialog.setCancelable(false);
		mChildModeDialog.show(getSupportFragmentManager(), "child_mode_dialog");
	}
	
	/**
	 * Replaces the sidebar contents only when the fragment isn't already attached.
	 * executePendingTransactions runs the commit at once, so the frame holds the fragment before
	 * the menu opens.
	 */
	final void showSidebarWith(Fragment fragment) {
		// support-v4 r7 takes a fragment that replaces itself out of the frame, so one shown stays.
		if (!fragment.isAdded()) {
			getSupportFragmentManager().beginTransaction().
				replace(R.id.sidebar_frame, fragment).commit();
		}

		getSupportFragmentManager().executePendingTransactions();
		getSupportFragmentManager().findFragmentById(R.id.sidebar_frame).getView();
		// Recorded so the open listener shows the same fragment next time.
		mLastShownFragment = fragment;	
	}
	
	/**
	 * restartLoader discards the old loader so onCreateLoader reads the current child id again.
	 * destroyLoader leads to onLoaderReset, which empties the grid.
	 */
	private void updateBookshelfGrid() {
		if (Preferences.getCurrentChildId(this) < 0) {
			Log.w(TAG, "No current child selected");
			getSupportLoaderManager().destroyLoader(LOADER_ID);
		} else {
			//Start loading of current child's bookshelf
			getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}		
	}
	
	private void updateLockView() {
		if (Preferences.isLockMode(this) == true) {
			mLockView.setImageResource(R.drawable.ic_action_locked_dark);
		} else {
			mLockView.setImageResource(R.drawable.ic_action_unlocked_dark);
		}
	}
	
	/**
	 * With no named child the title is the plain shelf string. Otherwise the child's name is put
	 * into the format string. The old-style title also needs setTitle, and the lock icon is
	 * refreshed as well.
	 */
	private void updateTitle() {
		//Set title
		String newTitle = null;
		final String name = ChildModel.getName(this, Preferences.getCurrentChildId(getApplicationContext()));
		if (name == null) {
			newTitle = getString(R.string.bookshelf_without_child);
		} else {
			newTitle = String.format(getString(R.string.bookshelf_for_child),name);
		}
		TextView titleLabel = (TextView) findViewById(R.id.title_label);
		if (titleLabel != null) {
			titleLabel.setText(newTitle);
		}
		if (!mSupportsCustomTitle) {
			setTitle(newTitle);
		}
		updateLockView();
	}
	
	/**
	 * Accepting the mobile warning enables both networks, checks the box and restarts all
	 * downloads so pending ones can use mobile data.
	 */
	@Override
	public void acceptMsg(MsgDialog dialog) {
		if (dialog.getTag().equals(DIALOG_MOBILE_WARN)) {
			CheckBox cb = (CheckBox) findViewById(R.id.checkbox_download_mobile);	
			Preferences.setUseWifi(this, true);
			Preferences.setUseMobile(this, true);
			if (cb != null) {
				cb.setChecked(true);
			}
			DownloadUtility.restartDownloads(getBaseContext(), DownloadUtility.ALL);
		}
	}

	@Override
	public void acceptTerms() {
	}

	/**
	 * Declining leaves Wi-Fi only and unchecks the box the user had just checked.
	 */
	@Override
	public void cancelMsg(MsgDialog dialog) {
		if (dialog.getTag().equals(DIALOG_MOBILE_WARN)) {
			CheckBox cb = (CheckBox) findViewById(R.id.checkbox_download_mobile);	
			Preferences.setUseWifi(this, true);
			Preferences.setUseMobile(this, false);
			if (cb != null) {
				cb.setChecked(false);
			}
		}		
	}

	@Override
	public void deleteBook(BookDelDialog dlg, long contentId) {
		BookModel.addToDeleteSchedule(this, contentId);
		onBookDeleted(contentId);
	}

	@Override
	public void deleteChild(ChildDelDialog dlg, long child_id) {
		// The current id is read before the delete so it can be compared with the deleted child.
		final long current_id = Preferences.getCurrentChildId(this);
		ChildModel.deleteChild(this, child_id);
		if (current_id == child_id) {	
			/* We need to make sure current activity data is
			 * not used any longer. Since deleted child 
			 * was current, it's data was loaded into
			 * this activities graphics, controls,
			 * etc. Therefore we go directly to the 
			 * launcher activity.
			 * 
			 */
			Intent i = new Intent(this, LauncherActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			/* API 11: FLAG_ACTIVITY_CLEAR_TASK 
			 * API 4-10: FLAG_ACTIVITY_CLEAR_TOP
			 */
			if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else {
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
						startActivity(i);
			return;
		}
		// A child other than the current one was removed, so refreshing the title and grid is
		// enough.
		onChildDeleted(child_id);
	}
	
	@Override
	public void onAboutMiButtonPressed(View view) {
		Intent intent = new Intent(this, AboutMiActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onAgreementButtonPressed(View v) {
		TermsDialog instance = TermsDialog.getInstance(this);
		instance.setCancelable(false);
		instance.show(getSupportFragmentManager(), "terms_dialog");
	}
	
	@Override
	public void onBackPressed() {
		if (!Preferences.isLockMode(this))
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onBookDeleted(long contentId) {
		StringBuilder message = new StringBuilder();
		message.append("Book ").append(contentId).append(" was deleted.");
		// Reloads the grid so the deleted book disappears.
		updateBookshelfGrid();
	}

	@Override
	public void onChildDeleted(long child_id) {
		updateChild();
	}
	
	@Override
	public void onChildModeButtonPressed(View v) {
		if (Preferences.isLockMode(this)) {
			disableChildMode();
		} else {
			enableChildMode();
		}
		// Closes the sidebar at once, without animation, after the mode changes.
		mSlidingMenu.showContent(false);
	}

	@Override
	public void onChildModeDialogNegativeClick(DialogFragment dlg) {
		// Clearing the reference lets the lock icon open a new dialog. The info checkbox is reset
		// because no lock was taken.
		mChildModeDialog = null;
		((InfoFragment)mInfoFragment).toggleCheck(false);
	}
	
	@Override
	public void onChildModeDialogPositiveClick(DialogFragment dlg) {
		// Cleared first, so a later touch on the lock icon can open the dialog again.
		mChildModeDialog = null;
		mSlidingMenu.showContent(false);
		enableChildMode();
		// The check shows the lock only where enableChildMode took it.
		((InfoFragment)mInfoFragment).toggleCheck(Preferences.isLockMode(this));
	}
	
	@Override
	public void onChildSelected(long child_id) {
		// Stores the new current child, then refreshes the title, the grid and the sidebar.
		Preferences.setCurrentChildId(this, child_id);
		updateChild();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// The row id comes from the cursor's _id column, the book's internal content id.
		long contentId = info.id;
		switch (item.getItemId()) {
		case R.id.openBook:
			openBook(contentId);
			handled = true;
			break;
		case R.id.showRecord: 
			Intent intent = new Intent(this, RecordingOverviewActivity.class);
			intent.putExtra("book_id", contentId);
			startActivity(intent);
			handled = true;
			break;
		case R.id.removeFromDevice:
			long currentChild = Preferences.getCurrentChildId(this);
			if (currentChild < 0) {
				//Should not be possible
				Log.w(TAG, "Request delete of book with no currenc child selected");
			} else {
				// Builds a path of the form "<child>/books/<content>" under the child URI. For
				// example, child 3 and book 12 give ".../3/books/12".
				Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD, currentChild + "/books/" + contentId);
				getContentResolver().delete(uri, null, null);
			}
			handled = true;
			break;
		case R.id.restartDownload:
			DownloadUtility.restartDownloads(getBaseContext(), contentId);
			handled = true;
			break;
		case R.id.showBook:
			// The store works with the external book id, so the internal id is converted first.
			String externalId = BookModel.getExternalBookId(getBaseContext(), contentId);
			Intent storeIntent = new Intent(this, StoreActivity.class);
			storeIntent.putExtra("extra_book_id", externalId);
			startActivity(storeIntent);
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Open and show-record are disabled while a book has failed, is downloading or is broken.
		// Restart is enabled only while the book is downloading.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		long contentId = info.id;
		if (v == mGrid) {
			StringBuilder message = new StringBuilder();
			message.append("Item ").append(contentId).append(" got long clicked");
			getMenuInflater().inflate(R.menu.book_context_menu, menu);
			MenuItem itemOpen = menu.findItem(R.id.openBook);
			MenuItem itemShowRecord = menu.findItem(R.id.showRecord);
			if (itemOpen != null) {
				if (BookModel.isBookDownloadFailed(this, contentId))
				{
					itemOpen.setEnabled(false);
					itemShowRecord.setEnabled(false);
				} else if (BookModel.isBookDownloading(this, contentId)) {
					itemOpen.setEnabled(false);
					itemShowRecord.setEnabled(false);
				} else if (BookModel.isBookBroken(this, contentId)) {
					itemOpen.setEnabled(false);
					itemShowRecord.setEnabled(false);				
				} else {
					itemOpen.setEnabled(true);
					itemShowRecord.setEnabled(true);				
				}
			}
			MenuItem restart = menu.findItem(R.id.restartDownload);
			if (restart != null) {
				if (BookModel.isBookDownloading(this, contentId)){
					restart.setEnabled(true);
				} else {
					restart.setEnabled(false);				
				}
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The child id is read when the loader is created, which is why updateBookshelfGrid
		// restarts it after a change. The five columns are the ones the adapter reads. There is no
		// selection or sort order.
		long currentChild = Preferences.getCurrentChildId(getApplicationContext());
		Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD, currentChild + "/books");
		return new CursorLoader(this, uri, new String[] {"_id", "book_server_id", "state", "broken", "cover_image_url"}, null, null, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.action_bar_bookshelf, menu);
		return true;
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}

	/**
	 * Acts only when the name is non-empty and a birth date is given. A negative id means a new
	 * child. Otherwise the existing child is updated and the screen is refreshed through
	 * onChildDeleted, which calls updateChild.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, long child_id, String name, GregorianCalendar birth, boolean femaleChecked) {
		StringBuilder message = new StringBuilder();
		message.append("Add or Update child ").append(child_id).append(" name: ").append(name);
		if (name != null && birth != null && !name.equals("")) {
			if (child_id < 0) {//New child
				final long addedChild_id = ChildModel.addChild(this, 
						name, 
						birth, 
						femaleChecked);
				// A count of 1 right after the add means this is the first child, so it becomes
				// the current one.
				if (ChildModel.getChildCount(this) == 1) {//First child gets automatically current child
					Preferences.setCurrentChildId(this, addedChild_id);
					onChildSelected(addedChild_id);
				}	
			} else {//Modify existing child
				message = new StringBuilder();
				message.append("Update child ").append(child_id).append(" name: ").append(name);
				ChildModel.updateChild(this, child_id, name, birth, femaleChecked);
				onChildDeleted(child_id);
			}
		}
	}
	
	/**
	 * Checking the mobile box only shows the warning. The preferences change later in acceptMsg or
	 * cancelMsg. Unchecking it switches to Wi-Fi only at once.
	 */
	public void onDownloadSettingsChanged(View v) {
		CheckBox cb = (CheckBox) v;
		final int id = cb.getId();
		final boolean on = cb.isChecked();
		switch (id) {
		case R.id.checkbox_download_mobile:
			if (on) {
				String title = getString(R.string.download_settings_mobile_warning);
				boolean twoButtons = true;
				boolean twoActions = true;
				DialogFragment newFragment = MsgDialog.getInstance(this, title, twoButtons, twoActions);
				newFragment.show(getSupportFragmentManager(), DIALOG_MOBILE_WARN);
			} else {
				Preferences.setUseWifi(this, true);
				Preferences.setUseMobile(this, false);		
			}
			break;
		}			
	}
	
	@Override
	public void onHowToReadButtonPressed(View v) {
		// How to read is always a book with the id 51b6f2024fc324516f000027
		try {
			// This fixed external id is looked up to find the local copy. The catch treats
			// IllegalArgumentException as the book not being on the device and starts a download
			// from the JSON in resources.
			long contentId = BookModel.getInternalBookId(this, "51b6f2024fc324516f000027");
			if (BookModel.isBookDownloading(this, contentId)){
				Toast.makeText(getApplicationContext(), getString(R.string.book_is_downloading), Toast.LENGTH_LONG).show();	
			} else if (BookModel.isBookBroken(this, contentId)) {
				Toast.makeText(getApplicationContext(), getString(R.string.download_broken), Toast.LENGTH_LONG).show();
				// A broken copy opens its store page so the book can be obtained again.
				Intent intent = new Intent(this,StoreActivity.class);//Activate buy option
				intent.putExtra("extra_book_id", "51b6f2024fc324516f000027");
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, BookPlayerActivity.class);
				intent.putExtra("book_id", contentId);
				startActivity(intent);				
			}	
		} catch (IllegalArgumentException ia) {
			final String json = getString(R.string.book_json);
			Toast.makeText(getApplicationContext(), getString(R.string.book_not_downloaded), Toast.LENGTH_LONG).show();			
			WebViewInterface wvi = new WebViewInterfaceImpl(getBaseContext());
			try {
				wvi.downloadBook(json);
			}
			catch (JSONException e){
				Log.e(TAG, "json is invalid!", e);
				Toast.makeText(getApplicationContext(), getString(R.string.book_download_failed), Toast.LENGTH_LONG).show();				
			}			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The view tag holds the adapter's status flags. They are checked in order: failed,
		// downloading, broken (queried from the model), and then the book opens.
		BookshelfAdapter.BookshelfViewHolder holder = (BookshelfAdapter.BookshelfViewHolder)view.getTag();
		// If Book download failed
		if (holder.downloadFailed) {
			// In lock mode the redownload dialogs are replaced by toasts, so a child can't start
			// downloads.
			if (!Preferences.isLockMode(this)) {
				BookshelfRedownloadDialog dialog = BookshelfRedownloadDialog.getInstance(id);
				dialog.show(getSupportFragmentManager(), "book_redownload_dialog");
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.bookshelf_redownload_disabled_locked), Toast.LENGTH_SHORT).show();
			}
		// Book currently downloading displays a "Download in progress" message
		} else if (holder.downloading) {
			Toast.makeText(getApplicationContext(), getString(R.string.book_is_downloading), Toast.LENGTH_LONG).show();

		} else if (BookModel.isBookBroken(getApplicationContext(), id)) {
			if (!Preferences.isLockMode(this)) {
				BookshelfBrokenRedownloadDialog dialog = BookshelfBrokenRedownloadDialog.getInstance(id);
				dialog.setCancelable(true);
				dialog.show(getSupportFragmentManager(), "dialog_broken_redownload");				
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.download_broken), Toast.LENGTH_LONG).show();	
			}
		} else {			
			openBook(id);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		StringBuilder message = new StringBuilder();
		message.append("Loaded ").append(cursor.getCount()).append(" books ");
		// swapCursor leaves the old cursor open, because the loader owns it and closes it.
		mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The reference is dropped before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Each sidebar item places its fragment and then opens the menu.
		case R.id.menu_download_history:
			showSidebarWith(mDownloadHistoryFragment);
			mSlidingMenu.showMenu();
			handled = true;
			break;
		case R.id.menu_child:
			showSidebarWith(mChildListFragment);
			mSlidingMenu.showMenu();
			handled = true;
			break;
		case R.id.menu_book_store:
			Intent intent = new Intent(this, StoreActivity.class);
			// With this flag, leaving the store returns to the home screen rather than this shelf.
			intent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			startActivity(intent);
			handled = true;
			break;
		case R.id.menu_mi_graph:
			startActivity(new Intent(this, MiGraphActivity.class));
			handled = true;
			break;
		case R.id.menu_info:
			showSidebarWith(mInfoFragment);
			mSlidingMenu.showMenu();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false in lock mode keeps the options menu from showing. The toast appears each
		// time the menu is prepared.
		if (Preferences.isLockMode(this) == true) {
			final String text = getApplicationContext().getString(R.string.childmode_locked_text);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Looked up here rather than in onCreate. Hiding it clears the overlay that openBook
		// showed.
		mProgressView = findViewById(R.id.progress_container);
		mProgressView.setVisibility(View.GONE);
		updateTitle();
		// Books added elsewhere (the store, the download history) come onto the shelf.
		updateBookshelfGrid();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Flurry.initSession(this);
		// The sidebar is closed without animation each time the activity becomes visible.
		mSlidingMenu.showContent(false);
		mStatusTimer = new Timer();
		
		// The task runs first after 500 ms and then every 750 ms. Its Handler is made on the main
		// thread, where onStart runs.
		mStatusTimer.schedule(new StatusUpdateTask(this, mGrid, new Handler()), 500, 750);	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Flurry.closeSession(this);		
		// Stops the status updates while the activity is not visible.
		mStatusTimer.cancel();
	}
	
	public void openBookManager(View v) {
		// The sidebar stays out of reach in child mode, as its sliding does.
		if (Preferences.isLockMode(this)) {
			return;
		}
		// Opens the sidebar on the download history.
		showSidebarWith(mDownloadHistoryFragment);
		mSlidingMenu.showMenu();
	}
	
	public void openChildManager(View v) {
		// The sidebar stays out of reach in child mode, as its sliding does.
		if (Preferences.isLockMode(this)) {
			return;
		}
		showSidebarWith(mChildListFragment);
		mSlidingMenu.showMenu();
	}

	@Override
	public void rejectTerms() {
	}

	/**
	 * Refreshes the title and grid for the current child, then closes the sidebar with animation.
	 */
	public void updateChild() {
		updateTitle();
		updateBookshelfGrid();
		mSlidingMenu.showContent();
	}
}
