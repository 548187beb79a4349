package jp.co.prirevia.primebook.activities.store.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the authenticator of the app's sync account to the system's account manager.
 */
public class AccountAuthenticatorService extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once in onCreate, so every bind gets the binder of the same authenticator.
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
