/*
 * Shows a swipeable "About Mi" screen whose whole content is a ViewPager built in code and fed by
 * an AboutMiAdapter, which is given the current screen orientation. Before Honeycomb, onCreate
 * asks for a custom title window feature ahead of setContentView. setTitleBar then fills in the
 * layout's title text and icon, inside either the custom title or an action bar with a custom
 * view.
 */
package jp.co.prirevia.primebook.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.about.AboutMiAdapter;

public class AboutMiActivity extends FragmentActivity {
	private static final String TAG = AboutMiActivity.class.getSimpleName();
	
	private ViewPager mViewPager = null;
	private AboutMiAdapter mAdapter = null;
	/**
	 * True only when running before Honeycomb and the custom title request succeeded; otherwise
	 * setTitleBar styles the action bar instead.
	 */
	private boolean mSupportsCustomTitle = false;
	
	private int getScreenOrientation()
	{
	    return getResources().getConfiguration().orientation;
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setTitleBar() {
		
		String aboutMiText = getResources().getString(R.string.about_mi_button_label);
		
		if (mSupportsCustomTitle) {
			getWindow().setFeatureInt(
					Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		} else {
			// Try to someway to customize the action bar or fall back to
			// standard title bar
			final ActionBar bar = getActionBar();

			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayShowHomeEnabled(false);
			bar.setCustomView(R.layout.titlebar);
			bar.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.actionbar_border));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				bar.setSplitBackgroundDrawable(
						getResources().getDrawable(R.drawable.actionbar_border));
				bar.setHomeButtonEnabled(false);
			}

			setTitle(aboutMiText);
		}

		final TextView title = (TextView) findViewById(R.id.titlebar_text);
		final ImageView appIcon = (ImageView) findViewById(R.id.titlebar_icon);
		// Both views may be absent if neither the custom title nor the action bar custom view was
		// inflated, so each is checked before use.
		if (title != null) {
			title.setText(aboutMiText);
		}

		if (appIcon != null) {
			appIcon.setImageResource(R.drawable.launch_icon);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Window features must be requested before setContentView adds content.
			mSupportsCustomTitle = requestWindowFeature(
					Window.FEATURE_CUSTOM_TITLE);
		}
		
		mViewPager = new ViewPager(this);
		mAdapter = new AboutMiAdapter(getSupportFragmentManager(),
				getScreenOrientation());
		
		// A pager created in code has no id until one is assigned here.
		mViewPager.setId(R.id.view_pager);
		mViewPager.setAdapter(mAdapter);
		
		setContentView(mViewPager);
		
		// Runs after setContentView so findViewById can reach the inflated title views.
		setTitleBar();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

}
