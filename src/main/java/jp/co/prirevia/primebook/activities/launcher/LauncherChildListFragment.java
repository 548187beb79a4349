package jp.co.prirevia.primebook.activities.launcher;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.ChildListAdapter;
import jp.co.prirevia.primebook.activities.ChildListAdapter.ChildViewHolder;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

/**
 * Lists the children from the provider and reports a tap to the hosting activity, which must
 * implement OnLauncherChildSelectedListener.
 */
public class LauncherChildListFragment extends ListFragment implements LoaderCallbacks<Cursor> {
	private static final String TAG = LauncherChildListFragment.class.getSimpleName();
	/**
	 * Identifies this fragment's loader within its LoaderManager; it only has to be unique there.
	 */
	private static final int LOADER_ID = 130767;
	
	// Currently chosen child.
	private long cChildId;
	// Adapter used to fill the child list.
	private ChildListAdapter mAdapter = null;
	// Widget that holds the child list.
	private ListView mList = null;
	// Currently chosen child (holder).
	private ChildViewHolder cChildHolder = null;
	
	/**
	 * Implemented by the hosting activity to be told which child was picked.
	 */
	public interface OnLauncherChildSelectedListener {
		public abstract void onLauncherChildSelected(long childId);
	}
	
	public LauncherChildListFragment() {
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The list view exists only after onCreateView, so it is fetched here rather than earlier.
		mList = getListView();
		mList.setCacheColorHint(0);
		// Starts with no cursor; rows appear once onLoadFinished swaps the loaded cursor in.
		mAdapter = new ChildListAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		setListAdapter(mAdapter);
		// Started after the adapter is set, since onLoadFinished writes straight into mAdapter.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = PrimebookProvider.URI_CHILD;
		// These are the only columns the adapter can read; onListItemClick relies on "_id" being
		// among them.
		String[] projection = new String[] {
				"_id",
				"name",
				"birthday",
				"female"
		};
		return new CursorLoader(getActivity(), uri, projection, null, null, null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.activity_launcher_mychildren_list_layout,
								container, false);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Called when the user clicks on an item on the list.
		Log.i(TAG, "Item clicked: " + id);
		
		v.getTag();
		
		// Get the Child's Id.
		Cursor childData = mAdapter.getCursor();
		// The cursor must be moved to the clicked row before reading its id.
		childData.moveToPosition(position);
		long childId = childData.getLong(childData.getColumnIndexOrThrow("_id"));
		
		// Trigger the listener in the attached class.
		OnLauncherChildSelectedListener selectedListener = 
				(OnLauncherChildSelectedListener) getActivity();
		selectedListener.onLauncherChildSelected(childId);
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// When the loader reports it has finished loading, commit the cursor with
		// the childlist adapter.
		mAdapter.swapCursor(data);	
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Empty the adapter.
		mAdapter.swapCursor(null);
	}
}
