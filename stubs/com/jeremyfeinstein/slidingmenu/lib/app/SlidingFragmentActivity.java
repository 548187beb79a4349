// Stand-in for the SlidingMenu library's FragmentActivity: the window holds a SlidingMenu with the
// activity's content and the behind (menu) view, so views and fragment containers of both are
// found through the activity.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu mSlidingMenu;
    private boolean mMenuInWindow;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
        // The window is set up only here, so window features may still be requested in onCreate
        // before this call.
        if (!mMenuInWindow) {
            mMenuInWindow = true;
            super.setContentView(mSlidingMenu);
        }
    }

    /** The content always fills the window; {@code params} are not used. */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        setContentView(view);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    /** Back closes an open menu first; with the menu closed it goes on as usual. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** The action bar never slides here; the call is accepted and changes nothing. */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }
}
