package device;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's sync status service, which Robolectric's host lacks: keeps the observers that the
 * app registers, so that the device can tell them when a sync starts or ends, and tells a requested
 * sync (pending) from one that runs (active), which the host counts as active alike.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    static final List<SyncStatusObserver> OBSERVERS = new ArrayList<>();

    /** The syncs that run now, as account/authority. */
    private static final Set<String> ACTIVE = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        // The mask is ignored, so every observer hears every change, whereas Android calls an
        // observer only for the types in its mask.
        OBSERVERS.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        OBSERVERS.remove(handle);
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return ACTIVE.contains(account + "/" + authority);
    }

    /** Requested and not yet running. */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        Status status = getStatus(account, authority);
        return status != null && status.syncRequests > 0 && !isSyncActive(account, authority);
    }

    /** The sync of this account and authority starts (true) or ends, and the observers are told. */
    public static void setActive(Account account, String authority, boolean active) {
        if (active) {
            ACTIVE.add(account + "/" + authority);
        } else {
            ACTIVE.remove(account + "/" + authority);
        }
        notifyObservers();
    }

    /** Tells the observers that the sync state changed. */
    public static void notifyObservers() {
        for (SyncStatusObserver observer : new ArrayList<>(OBSERVERS)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }
}
