/*
 * Full-screen recording view for one book: the main area shows a RecordingFragment for the current
 * page, and the sliding sidebar holds a thumbnail grid driven by RecordingOverviewAdapter.
 * onCreate queries the book's pages from the content provider, ordered by page number. Tapping a
 * thumbnail or pressing next or previous calls changeFragment, which reuses a fragment by tag or
 * creates one, and carries the last language over. Layout click handlers are forwarded by name to
 * the current fragment. Before state is saved, the content fragment is removed, and onResume
 * rebuilds it from mRecentPage.
 */
package jp.co.prirevia.primebook.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenedListener;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Method;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

public class RecordingOverviewActivity extends SlidingFragmentActivity implements OnItemClickListener {
	/**
	 * Tag prefix; changeFragment adds the book id and page, e.g. book 7 page 3 gives
	 * "RECORDING_FRAGMENT_TAG_7_3".
	 */
	static private final String FRAGMENT_TAG = "RECORDING_FRAGMENT_TAG_";

	public static final String EXTRA_BOOK_ID = "book_id";
	public static final String EXTRA_PAGE = "page";
	/**
	 * -1 when the intent carries no book id.
	 */
	private long mBookId;
	/**
	 * Row count of the page query; onNextPageClick uses it as the upper bound.
	 */
	private int mPagesCount;

	private int mCurrentPage;
	/**
	 * Page that onResume shows; it is written by changeFragment and kept across recreation through
	 * the saved state.
	 */
	private int mRecentPage;
	
	private boolean mUseFragments = true;
	// fragment interface
	private RecordingFragment mCurrentFragment; 
	/**
	 * Forwards a layout onClick to the public method of the same name, taking a View, on the
	 * current fragment. The frame after this method's own is the caller, so this must only be
	 * called straight from those handler methods. Any reflection failure is rethrown unchecked.
	 */
	private void callFragment(View view) {
		// Uses the same lock as the update in changeFragment, so the fragment is read together
		// with its page.
		synchronized (this) {
			if (mCurrentFragment != null) {
				try {
					// get method name of caller
					String methodName = new Throwable().getStackTrace()[1].getMethodName();
					// e.g. the layout calls playVoice, which calls callFragment, so the fragment's
					// public playVoice(View) is looked up and invoked.
					Method method = mCurrentFragment.getClass().getMethod(methodName, View.class);
					method.invoke(mCurrentFragment, view);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	// on click listener
	public void startRecording(View view) {
		// The handler name chooses the fragment method, so renaming any of these handlers or
		// adding a call between them and callFragment breaks the forwarding.
		callFragment(view);
	}
	public void playVoice(View view) {
		callFragment(view);
	}
	public void addRecording(View view) {
		callFragment(view);
	}
	public void deleteRecording(View view) {
		callFragment(view);
	}
	public void playRecording(View view) {
		callFragment(view);
	}

	/**
	 * Shared with the slider's opened listener, which rebinds the tiles each time the sidebar
	 * opens so that the recorded markers are computed again.
	 */
	CursorAdapter mAdapter;
	private AbsListView mGrid;
	
	
	private void changeFragment(int toPage) {
		// save recent page (needed when user changes orientation)
		mRecentPage = toPage;
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		String tag = FRAGMENT_TAG + mBookId + "_" + toPage;
		RecordingFragment toFragment;
		Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);

		// The outgoing fragment's language is read so that the next page keeps the same language.
		String language = null;
		if (mCurrentFragment != null) {
			language = mCurrentFragment.getLanguage();
		}
		if (prev == null) {
			toFragment = new RecordingFragment();
			// The new fragment's arguments are the activity's extras, including the book id, plus
			// the page and the language when one is known.
			Bundle args = getIntent().getExtras();
			args.putInt(EXTRA_PAGE, toPage);
			// pass in last language
			if (language!=null) {
				args.putString("language", language);
			}
			toFragment.setArguments(args );
		} else {
			toFragment = (RecordingFragment) prev;
			// set language
			if (language != null) {
				toFragment.setLanguage(language);
			}
		}
        // The tag lets a later findFragmentByTag find this page's fragment again.
        ft.replace(R.id.content, toFragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
        
        // The page and fragment are set together under the lock that callFragment takes.
        synchronized(this) {
        	mCurrentPage = toPage;
        	mCurrentFragment = toFragment;
        }
	}
	
	private void initSlider() {
		final SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		// The sidebar width comes from book_content_width; the open listener refreshes the grid.
		slidingMenu.setBehindWidthRes(R.dimen.book_content_width);
		
		slidingMenu.setOnOpenedListener(new OnOpenedListener() {
			@Override
			public void onOpened() {
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.recording_content_frame);
		setBehindContentView(R.layout.recording_sidebar_frame);
		
		initSlider();
		
		// Read before the adapter and the query, which both need the book id.
		mBookId = getIntent().getLongExtra(EXTRA_BOOK_ID, -1l);

		mGrid = (AbsListView) findViewById(R.id.grid);
		// The adapter starts with no cursor; the query result is swapped in below.
		mAdapter = new RecordingOverviewAdapter(this, null, 0 /* flags */, mBookId);
		setAdapter(mAdapter);
		mGrid.setOnItemClickListener(this);
		
		// e.g. book id 12 gives the path segment "12/pages" under the book table URI.
		final Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId+"/pages");
		final Cursor c = getContentResolver().query(uri,
                new String[] { "page_number AS _id", // gridview needs an _id column
                		"page_number", "language_pack_id" },
                null,
                null,
                "page_number");
		// Next moves only to pages below this count, e.g. 10 rows allow pages 0 to 9.
		mPagesCount = c.getCount();
		mAdapter.swapCursor(c);
	    // onResume shows this page: the one shown before the activity was recreated, else the page
	    // extra, which defaults to 0.
	    this.mRecentPage = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_PAGE)
	    		: getIntent().getIntExtra(EXTRA_PAGE, 0);
	}

	private void setAdapter(ListAdapter adapter) {
		// setAdapter is called on the concrete type because AbsListView only has it from API 11;
		// any other grid type throws.
		if (mGrid instanceof GridView) {
			((GridView)mGrid).setAdapter(adapter);
		} else if (mGrid instanceof ListView) {
			((ListView)mGrid).setAdapter(adapter);
		} else {
			throw new RuntimeException("To support an instance of "+mGrid.getClass().getSimpleName()+
									   " in the recording overview you need ether extend this method or support only api > 11.");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cursor cursor = mAdapter.getCursor();
		cursor.moveToPosition(position);
		// The page number comes from the tapped row, so the page shown follows the query's data
		// rather than the grid position.
		final int page_number = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
		if (mUseFragments) {
			changeFragment(page_number);
		} else {
			Intent intent = new Intent(RecordingOverviewActivity.this, RecordingOverviewActivity.class);			
			intent.putExtra(EXTRA_BOOK_ID,  mBookId);
			intent.putExtra(EXTRA_PAGE, page_number);
			startActivity(intent);
		}
	}
	
    public void onNextPageClick(final View view){
    	int nextIndex = mCurrentPage + 1;
        // e.g. with 10 pages on page 9, next gives 10, which is not below 10, so nothing happens.
        if(nextIndex<mPagesCount) {
            changeFragment(nextIndex);
        }
    }

    public void onPreviousPageClick(final View view){
        int previousIndex = mCurrentPage - 1;
        // On page 0 the previous page would be -1, so the click does nothing.
        if(previousIndex >= 0){
        	changeFragment(previousIndex);
        }
    }

	@Override
    public void onResume() {
		super.onResume();
		if (mUseFragments) {
			// Runs on every resume, including after onSaveInstanceState removed the fragment.
			changeFragment(mRecentPage);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor from onCreate is still held by the adapter, so it is closed here.
		mAdapter.getCursor().close();
	}
	
    @Override
    public void onSaveInstanceState(final Bundle saveInstanceState) {
		if (mUseFragments) {
			// remove fragment to save it. onResume will re-create it.
	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        // The content fragment is removed before state is saved so that onResume rebuilds it
	        // from mRecentPage. Since Android 9 this runs after onStop, which refuses a plain commit.
	        transaction.remove(getSupportFragmentManager().findFragmentById(R.id.content));
	        transaction.commitAllowingStateLoss();
	    }
        // onCreate reads this value back when the activity is recreated.
        saveInstanceState.putInt(EXTRA_PAGE, mRecentPage);
        super.onSaveInstanceState(saveInstanceState);
    }
}
