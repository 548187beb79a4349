/*
 * Shows two adapters as one list, the rows of the first followed by the rows of the second. Each
 * position-based call compares the position with the first adapter's current count and either
 * forwards it unchanged or subtracts that count before asking the second.
 */
package jp.co.prirevia.primebook.activities;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class DoubleBaseAdapter extends BaseAdapter {
	// Invariants
	private final BaseAdapter mAdapter1;
	private final BaseAdapter mAdapter2;
	
	public DoubleBaseAdapter(BaseAdapter adapter1, BaseAdapter adapter2) {
		mAdapter1 = adapter1;
		mAdapter2 = adapter2;
	}
	
	@Override
	public int getCount() {
		// With counts 3 and 2 the combined list has 5 rows.
		return mAdapter1.getCount() + mAdapter2.getCount();
	}

	@Override
	public Object getItem(int position) {
		final int count1 = mAdapter1.getCount();
		// With a first count of 3, position 4 becomes item 1 of the second adapter; the count is
		// read anew on each call, so a change in either adapter's size is followed.
		return (position < count1) ? mAdapter1.getItem(position) : mAdapter2.getItem(position - count1);
	}

	@Override
	public long getItemId(int position) {
		final int count1 = mAdapter1.getCount();
		return (position < count1) ? mAdapter1.getItemId(position) : mAdapter2.getItemId(position - count1);
	}

	// The list's observers are kept by both adapters, so it learns of a change in either's rows.
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mAdapter1.registerDataSetObserver(observer);
		mAdapter2.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mAdapter1.unregisterDataSetObserver(observer);
		mAdapter2.unregisterDataSetObserver(observer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int count1 = mAdapter1.getCount();
		return (position < count1) ? mAdapter1.getView(position, convertView, parent) : mAdapter2.getView(position - count1, convertView, parent);
	}
}
