/*
 * Shows one static page of a pager. getInstance stores the page number in the fragment's argument
 * bundle, and onCreateView reads it back to choose one of five layouts.
 */
package jp.co.prirevia.primebook.activities.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.prirevia.primebook.R;

public class AboutMiFragment extends Fragment {
	private static final String TAG_PAGENUM = "pagenum";
	
	public static final int NUM_ITEMS = 5;
	
	/**
	 * The page number travels in the arguments rather than a field, so it survives when the system
	 * recreates the fragment.
	 */
	public static AboutMiFragment getInstance(int pagenum) {
		Bundle args = new Bundle();
		args.putInt(TAG_PAGENUM, pagenum);
		AboutMiFragment pf = new AboutMiFragment();
		pf.setArguments(args);
		
		return pf;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = null;
		int pagenum = getArguments().getInt(TAG_PAGENUM);
		
		// Page numbers 0 to 4 map to layouts 1 to 5; any other number matches no case, so null is
		// returned.
		switch(pagenum) {
		case 0:
			v = inflater.inflate(R.layout.pager_mi_page_1, container, false);
			break;
		case 1:
			v = inflater.inflate(R.layout.pager_mi_page_2, container, false);
			break;
		case 2:
			v = inflater.inflate(R.layout.pager_mi_page_3, container, false);
			break;
		case 3:
			v = inflater.inflate(R.layout.pager_mi_page_4, container, false);
			break;
		case 4:
			v = inflater.inflate(R.layout.pager_mi_page_5, container, false);
			break;
		}
		
		return v;
	}

	
}
