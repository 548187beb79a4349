package device;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The device's sync status service, which Robolectric's host lacks: keeps the observers that the
 * app registers, so that the device can tell them when a sync starts or ends.
 */
@Implements(ContentResolver.class)
public class SyncStatusShadow extends ShadowContentResolver {

    static final List<SyncStatusObserver> OBSERVERS = new ArrayList<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        OBSERVERS.add(callback);
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        OBSERVERS.remove(handle);
    }

    /** Tells the observers that the sync state changed. */
    public static void notifyObservers() {
        for (SyncStatusObserver observer : new ArrayList<>(OBSERVERS)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }
}
