package jp.co.prirevia.primebook.activities.store.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import jp.co.prirevia.primebook.R;

/**
 * The utility class for account handling.
 */
public class AccountUtilities {
  /**
   * The app tag.
   * For debugging purposes.
   */
  private static final String TAG = AccountUtilities.class.getSimpleName();

  /**
   * The content provider authority.
   */
  public static final String AUTHORITY = "jp.co.prirevia.primebook.provider";

  /**
   * The sync interval in seconds.
   */
  public static final int SYNC_INTERVAL = 24 * 60 * 60;  //  Daily synchronization.

  /**
   * Default constructor.
   */
  private AccountUtilities() {
  }

  /**
   * Create a new dummy account for the sync adapter.
   *
   * @param context the context
   *
   * @return the account
   */
  public static Account createSyncAccount(final Context context) {
    // Create the account object.
    final Account newAccount = new Account(context.getString(
        R.string.app_name), context.getString(R.string.account_type));

    // Get an instance of the Android account manager.
    final AccountManager accountManager =
        (AccountManager) context.getSystemService(
            Context.ACCOUNT_SERVICE);

    // Make the account syncable and sync it automatically.
    ContentResolver.setIsSyncable(newAccount, AccountUtilities.AUTHORITY, 1);
    // The account is marked syncable for AUTHORITY before periodic sync is set up, so the schedule
    // below applies to it.
    ContentResolver.setSyncAutomatically(newAccount, AccountUtilities.AUTHORITY, true);

    // Set periodic synchronization.
    setSyncPeriodically(context, newAccount);

    // Add the account and account type, no password or user data.
    accountManager.addAccountExplicitly(newAccount, null, null);
    // addAccountExplicitly returns false for an existing account, and that result is ignored. Each
    // call therefore returns an Account equal to the earlier one, because equality is by name and
    // type.
    return newAccount;
  }

  /**
   * Set the account to periodically synchronize.
   *
   * @param context the context
   * @param account the account to synchronize
   */
  public static void setSyncPeriodically(final Context context, final Account account) {
    // All three flags are false, which makes this an ordinary background sync. The interval is
    // 24*60*60 = 86400 seconds. The same account, authority and extras update the existing period
    // rather than adding a second schedule.
    final Bundle params = new Bundle();
    params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, false);
    params.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, false);
    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
    ContentResolver.addPeriodicSync(
        account, AccountUtilities.AUTHORITY, params, SYNC_INTERVAL);
  }

  /**
   * Start sync adapter, forcing an instant sync.
   *
   * @param context the context
   */
  public static void startSyncAdapter(final Context context) {
    // MANUAL plus EXPEDITED asks for an immediate sync that ignores the sync-automatically setting
    // and goes ahead of queued syncs.
    final Bundle params = new Bundle();
    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

    // The account is registered again on every call, so a sync can be requested even if
    // createSyncAccount was never called before.
    ContentResolver.requestSync(AccountUtilities.createSyncAccount(context),
        AccountUtilities.AUTHORITY, params);
  }
}
