/*
 * Runs the app's entry screen full screen and creates a sync account when it is created. On every
 * start it shows a terms dialog that cannot be cancelled (Japan locale only, and only until the
 * terms are accepted), sets the current child id to -1, opens an analytics session and checks the
 * stored books. Adding or editing a child goes through one ChildAddDialog at a time, tracked in
 * mChildAddDialog. Both dialog callbacks clear that field. Picking a child stores its id and opens
 * the bookshelf.
 */
package jp.co.prirevia.primebook.activities;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.GregorianCalendar;
import java.util.Locale;

import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.launcher.LauncherChildListFragment;
import jp.co.prirevia.primebook.activities.store.account.AccountUtilities;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;

public class LauncherActivity extends FragmentActivity implements ChildAddDialog.ChildAddDialogListener, TermsDialog.TermsDialogListener, LauncherChildListFragment.OnLauncherChildSelectedListener {
	@SuppressWarnings("unused")
	private static final String TAG = LauncherActivity.class.getSimpleName();

	/**
	 * Non-null while the add dialog is open, so repeated button taps show only one dialog. It is
	 * cleared in both dialog callbacks.
	 */
	private ChildAddDialog mChildAddDialog = null;

	private Account mAccount;

	@Override
	public void acceptTerms() {
		// Stores acceptance, so the check in onStart skips the dialog on later starts.
		Preferences.acceptTerms(this);
	}

	public void onAboutButtonClick(View view) {
		startActivity(new Intent(this, AboutMiActivity.class));
	}

	public void onChildAddButtonClick(View view) {
		if (mChildAddDialog == null) {
			// Passing id -1 asks for a new child, the same negative-id rule that
			// onDialogPositiveClick uses.
			mChildAddDialog = ChildAddDialog.getInstance(this, -1, null, null, true);
			mChildAddDialog.show(getSupportFragmentManager(), "child_add_dialog");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android refuses them.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_launcher);

		mAccount = AccountUtilities.createSyncAccount(getApplicationContext());
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		mChildAddDialog = null;
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, long id, String name, GregorianCalendar birthday, boolean isFemale) {
		// Input with an empty name or a missing birthday is dropped. The field is still cleared so
		// the add button works again.
		if (name == null || birthday == null || name.equals("")) {
			mChildAddDialog = null;
			return;
		}

		// A negative id means a new child is being added
		if (id < 0) {
			long child_id = ChildModel.addChild(this, name, birthday, isFemale);
			// A count of 1 means this is the only child, so it becomes current; adding a second
			// child leaves the current one unchanged.
			if (ChildModel.getChildCount(this) == 1) {
				Preferences.setCurrentChildId(this, child_id);
			}
		} else {
			new StringBuilder().append( "Update child ").append( id ).append( " name: ").append( name);
			ChildModel.updateChild(this, id, name, birthday, isFemale);
		}
		mChildAddDialog = null;
	}

	@Override
	public void onLauncherChildSelected(long childId) {
		// The id is stored before the bookshelf starts, so the new activity can read it.
		Preferences.setCurrentChildId(this, childId);
		startActivity(new Intent(this, BookshelfActivity2.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The terms dialog is shown only for the Japan locale, and it cannot be cancelled, so the
		// user must accept or reject. Rejecting finishes the activity. One still shown (after a
		// stop, or restored with the activity) is not shown twice.
		if (!Preferences.areTermsAccepted(this) && Locale.getDefault().equals(Locale.JAPAN)
				&& getSupportFragmentManager().findFragmentByTag("terms_dialog") == null) {
			TermsDialog dialog = TermsDialog.getInstance(this);
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), "terms_dialog");
		}

		// This runs on every start, so a child picked earlier does not stay current after
		// returning here.
		Preferences.setCurrentChildId(this, -1);

		// The session is opened here and closed in onStop, one session per visible period.
		Flurry.initSession(this);
		BookModel.checkAllBooks(this);


	}

	@Override
	protected void onStop() {
		super.onStop();
		Flurry.closeSession(this);
	}

	@Override
	public void rejectTerms() {
		// Rejecting the terms closes the launcher.
		finish();
	}

}
