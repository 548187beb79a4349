/*
 * Base screen for activities that act on one selected child: it builds the custom title bar, keeps
 * a SlidingMenu sidebar with the child list, and handles the add, edit, delete and select
 * callbacks from the child dialogs and list. The selected child's id is stored in Preferences and
 * copied into mChildId in onCreate and onChildSelected. updateTitle reads the id from Preferences
 * again and formats the subclass's title template with that child's name. onCreate must request
 * the custom title feature before setContentView, then set up the title bar and sidebar. The
 * options menu opens the sidebar or moves to the store, growth chart or bookshelf screens.
 */
package jp.co.prirevia.primebook.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.ChildAddDialog.ChildAddDialogListener;
import jp.co.prirevia.primebook.activities.ChildListFragment.OnChildSelectedListener;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;

/**
 * Subclasses supply only getTitleTemplateResource; the sidebar, title, menu and child dialog
 * callbacks all live here.
 */
public abstract class PrimebookActivity extends SlidingFragmentActivity implements ChildAddDialogListener,
                                                                                   ChildDelDialog.ChildDelDialogListener,
                                                                                   OnChildSelectedListener {
    @SuppressWarnings("unused")
    private static final String TAG = PrimebookActivity.class.getSimpleName();

    /**
     * Child this screen was opened for, where -1 from Preferences means none is chosen;
     * onChildDeleted finishes the screen when this child is removed.
     */
    private long mChildId;
    
    /**
     * Fragment shown whenever the sidebar opens; it starts as the child list in onCreate and is
     * replaced by each showSidebarWith call.
     */
    Fragment mLastFragment = null;
    /**
     * Created once in the constructor, so every sidebar request reuses this same instance, and the
     * isAdded check in showSidebarWith depends on that.
     */
    private final Fragment mChildListFragment;
    /**
     * True only when, below Honeycomb, the custom title feature request succeeded; otherwise it
     * stays false and updateTitle also sets the window title to the app name.
     */
    private boolean mSupportsCustomTitle = false;

	public PrimebookActivity() {
		this.mChildListFragment = new ChildListFragment();
	}

	@SuppressLint("NewApi")
	private void setTitleBar() {
	    if (VERSION.SDK_INT < VERSION_CODES.HONEYCOMB) {
            if(mSupportsCustomTitle) {
	            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	        }
        } else {
            final ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setCustomView(R.layout.titlebar);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bar_primebook));
            // The split action bar background can only be set from Ice Cream Sandwich on, so older
            // action bars keep only the main background.
            if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
                 actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.bar_primebook));
                 actionBar.setHomeButtonEnabled(false);
             }
        }

	    final ImageView logo = (ImageView) findViewById(R.id.logo);
	    if (logo != null) {
	        logo.setImageResource(R.drawable.ic_logo);
	    }
    }
    
	/**
	 * String resource with one format placeholder for the child's name, e.g. a template "%s's
	 * shelf" with name "Ann" gives "Ann's shelf".
	 */
	public abstract int getTitleTemplateResource();
	
    private void updateTitle() {
		// The id comes from Preferences rather than mChildId, so the title follows a selection or
		// rename made on any screen.
		final String name = ChildModel.getName(PrimebookActivity.this, Preferences.getCurrentChildId(getApplicationContext()));
		final String titleTemplate = getString(getTitleTemplateResource());
		final String titleText  = String.format(titleTemplate, name);
		
		final TextView titleView = (TextView) findViewById(R.id.title);
        // The title view exists only when the titlebar layout was applied, so without it the
        // formatted text is dropped.
        if (titleView != null) {
            titleView.setText(titleText);
        }
        if(!mSupportsCustomTitle) {
        	setTitle(getResources().getString(R.string.app_name));
        }
	}

	public void complain(final CharSequence message) {
        // The dialog is built inside runOnUiThread, so this can be called from a background
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(new ContextThemeWrapper(PrimebookActivity.this, R.style.Alertdialogal));
                bld.setMessage(message);
                // The OK button has no action of its own; pressing it, pressing back or touching
                // outside only dismisses the dialog.
                bld.setNeutralButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                bld.setCancelable(true);
                final AlertDialog dialog = bld.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
    }

    public void inform(final CharSequence message) {
        // Like complain, this posts to the UI thread, so a long toast can be requested from any
        // thread.
        runOnUiThread(new Runnable() {
           @Override
           public void run() {
               Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
           }
        });
    }

    @Override
    public void deleteChild(final ChildDelDialog dialog, final long childId) {
        // The current id is read before the delete so that it can be compared with the removed
        // child afterwards.
        final long currentChildId = Preferences.getCurrentChildId(this);
        ChildModel.deleteChild(this, childId);
        if (currentChildId == childId) {
            // The current child is gone: back to the launcher on a cleared task to choose another.
            startActivity(new Intent(this, LauncherActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        } else {
            // A non-current child was removed, but this screen still finishes if it was opened for
            // that child.
            onChildDeleted(childId);
        }
    }

    @Override
    public void onChildDeleted(final long childId) {
        if (mChildId == childId) {
            finish();
        }
    }

    @Override
	public void onChildSelected(final long childId) {
    	// Preferences is written before updateTitle because updateTitle reads the id from there;
    	// showContent then closes the sidebar.
    	Preferences.setCurrentChildId(this, childId);
        this.mChildId = childId;
        updateTitle();
        getSlidingMenu().showContent();
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);;
        if(VERSION.SDK_INT < VERSION_CODES.HONEYCOMB){
            // A window feature must be requested before setContentView, or Android throws.
            mSupportsCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        }

        setContentView(android.R.layout.simple_list_item_1);
        
        this.mChildId = Preferences.getCurrentChildId(getBaseContext());
        // -1 is the value for no child chosen, so the screen reports it and closes.
        if (mChildId == -1) {
        	Toast.makeText(getBaseContext(), "You do not have a child selected!", Toast.LENGTH_LONG).show();
        	finish();
        }
        
        setTitleBar();
        final SlidingMenu menu = getSlidingMenu();
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setShadowWidthRes(R.dimen.shadow_width);

        // The first time the sidebar opens, it shows the child list.
        mLastFragment = mChildListFragment;

        // Check if a wide sidebar is needed
        if (getResources().getBoolean(R.bool.holo_wide)) {
            // On wide screens the behind offset fixes how much of the content stays visible; on
            // narrow screens the sidebar itself gets a fixed width.
            menu.setBehindOffsetRes(R.dimen.sidebar_wide_behind_width);
        } else {
            menu.setBehindWidthRes(R.dimen.sidebar_narrow_behind_width);
        }
        menu.setOnOpenListener(new OnOpenListener() {
            @Override
            public void onOpen() {
                // The fragment is put back into the sidebar on every open, so the sidebar keeps
                // whatever showSidebarWith chose last.
                showSidebarWith(mLastFragment);
            }
        });
        
        // This layout supplies R.id.sidebar_frame, the container that showSidebarWith fills; the
        // action bar stays fixed while the content slides.
        setBehindContentView(R.layout.sidebar_frame);
        setSlidingActionBarEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_aneco, menu);
        super.onCreateOptionsMenu(menu);
        // Returning true makes the inflated menu show on every call.
        return true;
    }
    
    @Override
    public void onDialogNegativeClick(final DialogFragment dialog) {   
    }

    @Override
    public void onDialogPositiveClick(final DialogFragment dialog, final long childId, 
    											final String name, 
    											final GregorianCalendar birthDate, final boolean isFemale) {
    	if ((name != null) && (birthDate != null) && (!name.equals(""))) {
    		if (childId < 0) {
	    		final long newChildId = ChildModel.addChild(this, name, birthDate, isFemale);
	    		// if this is the only child, select it
	    		if (ChildModel.getChildCount(this) == 1) {
	    			Preferences.setCurrentChildId(this, newChildId);
	    			onChildSelected(newChildId);
	    		}
    		} else {
    			ChildModel.updateChild(this, childId, name, birthDate, isFemale);
    			// After an edit the title shows the current child's name as it now is.
    			updateTitle();
    		}
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Shop and bookshelf finish this screen; the growth chart stays above it on the stack.
        // Unknown ids fall through to the superclass, and its result is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_child_add:
                showSidebarWith(mChildListFragment);
                getSlidingMenu().showMenu();
                break;
            case R.id.menu_shop:
            	final Intent shopIntent = new Intent(this, StoreActivity.class);
            	// Leaving for the store finishes this screen; back from the store goes to the home
            	// screen (a flag that only a new task takes).
            	shopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            	startActivity(shopIntent);
            	finish();
                break;
            case R.id.menu_growchart:
            	final Intent grChartIntent = new Intent(this, MiGraphActivity.class);
            	// CLEAR_TOP reuses a growth chart screen already in the task and drops any
            	// activities above it.
            	grChartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(grChartIntent);
                break;
            case R.id.menu_bookshelf:
            	final Intent bookshelfIntent = new Intent(this, BookshelfActivity2.class);
            	bookshelfIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(bookshelfIntent);
            	finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, because the child may have been renamed or changed on another
        // screen.
        updateTitle();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Opened here and closed in onStop, so each session covers the time the screen is visible.
        Flurry.initSession(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Flurry.closeSession(this);
    }
    
    protected void showSidebarWith(final Fragment fragment) {
        // support-v4 r7 takes a fragment that replaces itself (as the open listener asks) out of
        // the frame, so one already shown stays; it is shown at once, before the menu opens.
        if (!fragment.isAdded()) {
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.sidebar_frame, fragment);
            fragmentTransaction.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
        // Recorded even when nothing was replaced, so the next onOpen brings this fragment back.
        mLastFragment = fragment;
    }
}
