/*
 * Gives the system an authenticator for this app's account type that performs no real
 * authentication: adding an account or confirming credentials returns null, and every other
 * request throws UnsupportedOperationException.
 */
package jp.co.prirevia.primebook.activities.store.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Implementation of AbstractAccountAuthenticator for authentication with
 * the ContentProvider
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Constructor
     * @param context The Android context
     */
    public AccountAuthenticator(final Context context) {
        super(context);
    }

    @Override
    public Bundle addAccount(
            final AccountAuthenticatorResponse response,
            final String accountType,
            final String authTokenType,
            final String[] requiredFeatures,
            final Bundle options) {
        // No result Bundle is built and the response is never called, so no account is created
        // here; AccountUtilities.createSyncAccount adds its account directly through
        // addAccountExplicitly instead.
        return null;
    }

    @Override
    public Bundle confirmCredentials(
            final AccountAuthenticatorResponse response,
            final Account account,
            final Bundle options) {
        // Returns null without checking anything, since the account holds no password to confirm.
        return null;
    }

    @Override
    public Bundle editProperties(
            final AccountAuthenticatorResponse response,
            final String accountType) {
        // Editing properties is not offered, so any caller receives this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(
            final AccountAuthenticatorResponse response,
            final Account account,
            final String authTokenType,
            final Bundle options) {
        // No auth tokens are issued; the account exists only so the ContentProvider sync at
        // AccountUtilities.AUTHORITY has an account to run under.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(
            final AccountAuthenticatorResponse response,
            final Account account,
            final String[] features) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(
            final AccountAuthenticatorResponse response,
            final Account account,
            final String authTokenType,
            final Bundle options) {
        throw new UnsupportedOperationException();
    }
}
