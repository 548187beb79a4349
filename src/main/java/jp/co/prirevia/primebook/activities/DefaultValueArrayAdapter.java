/*
 * Puts one fixed value in front of an ArrayAdapter's items, so a list or spinner can offer a
 * default entry before the real choices. Each constructor passes its other arguments to the
 * matching ArrayAdapter constructor and only stores the default; the overrides then shift every
 * position by one.
 */
package jp.co.prirevia.primebook.activities;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class DefaultValueArrayAdapter<T> extends ArrayAdapter<T> {
	private final T mDefaultValue;
	
	public DefaultValueArrayAdapter(Context context, int resource,
			int textViewResourceId, T defaultValue) {
		super(context, resource, textViewResourceId);
		mDefaultValue = defaultValue;
	}

	public DefaultValueArrayAdapter(Context context, int resource,
			int textViewResourceId, List<T> objects, T defaultValue) {
		super(context, resource, textViewResourceId, objects);
		mDefaultValue = defaultValue;
	}

	public DefaultValueArrayAdapter(Context context, int resource,
			int textViewResourceId, T[] objects, T defaultValue) {
		super(context, resource, textViewResourceId, objects);
		mDefaultValue = defaultValue;
	}

	public DefaultValueArrayAdapter(Context context, int textViewResourceId, T defaultValue) {
		super(context, textViewResourceId);
		mDefaultValue = defaultValue;
	}

	public DefaultValueArrayAdapter(Context context, int textViewResourceId, List<T> objects, T defaultValue) {
		super(context, textViewResourceId, objects);
		mDefaultValue = defaultValue;
	}

	public DefaultValueArrayAdapter(Context context, int textViewResourceId, T[] objects, T defaultValue) {
		super(context, textViewResourceId, objects);
		mDefaultValue = defaultValue;
	}

	@Override
	public int getCount() {
		// One extra row holds the default; with three objects the count is 4.
		return super.getCount() + 1;
	}

	@Override
	public T getItem(int position) {
		// Row 0 is the default and row n reads object n-1, so row 2 gives object index 1.
		return (position == 0) ? mDefaultValue : super.getItem(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The default's id is its hashCode, so defaultValue must not be null when row 0's id is
		// asked for.
		return (position == 0) ? mDefaultValue.hashCode() : super.getItemId(position - 1);
	}
}
