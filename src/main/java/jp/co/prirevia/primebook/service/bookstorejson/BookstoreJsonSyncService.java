package jp.co.prirevia.primebook.service.bookstorejson;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the bookstore sync adapter to the system's sync manager, which binds this service to run a
 * requested sync.
 */
public class BookstoreJsonSyncService extends Service {

    private BookstoreJsonSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // One adapter is built on create, and every bind returns its binder. It gets the
        // application context, not the service.
        mSyncAdapter = new BookstoreJsonSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
