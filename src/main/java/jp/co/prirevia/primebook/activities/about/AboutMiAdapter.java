/*
 * Supplies pages to a ViewPager: the page count and each page fragment come from AboutMiFragment.
 * In landscape each page takes half the pager width, so two pages show side by side.
 */
package jp.co.prirevia.primebook.activities.about;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class AboutMiAdapter extends FragmentPagerAdapter {
	private static int NUM_ITEMS = 3;
	
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	
	public AboutMiAdapter(FragmentManager fm, int orientation) {
		super(fm);
		
		mOrientation = orientation;
	}

	@Override
	public int getCount() {
		// The count is AboutMiFragment.NUM_ITEMS (5), one page for each layout that fragment
		// inflates for positions 0 to 4.
		return AboutMiFragment.NUM_ITEMS;
	}

	@Override
	public Fragment getItem(int position) {
		if (position > AboutMiFragment.NUM_ITEMS || position < 0)
			throw new ArrayIndexOutOfBoundsException("Pager has no page on position " + position);
		
		else
			return AboutMiFragment.getInstance(position);
	}

	/**
	 * ViewPager reads this as a fraction of its width. The orientation is fixed in the
	 * constructor, so a rotation takes effect only through a new adapter.
	 */
	public float getPageWidth(int position) {
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) 
			return 0.5f;
		else 
			return 1.0f;
	}
	
	
}
