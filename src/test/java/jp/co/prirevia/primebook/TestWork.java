package jp.co.prirevia.primebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Ends, before its test ends, the work that the test started: the activities that it builds through
 * {@link #build}, the refresh services that it starts through {@link TestBooks#startService}, and
 * the threads that they leave (loaders, status timers, the app's own threads). Work that outlives
 * its test reaches the content resolver after Robolectric has cleared its providers, and the
 * resolver then hands the next test a provider on the old test's database.
 */
public final class TestWork extends ExternalResource {

    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** Robolectric's controller of this activity; the test's end destroys it. */
    public <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent);
        activities.add(activity);
        return activity;
    }

    @Override
    protected void after() {
        // Activities are closed in reverse of their building, so the last one built is destroyed
        // first.
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.get(i).close();
        }
        try {
            // Services are ended first, since their worker threads run app code and would
            // otherwise count as running below.
            TestBooks.stopServices();
            List<Thread> running = running();
            // the main looper runs what the threads post and wait for, as a status timer does
            for (int i = 0; i < 1000 && !running.isEmpty(); i++) {
                // Waits up to 1000 × 20 ms, about 20 s, for the threads to end.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                running = running();
            }
            if (!running.isEmpty()) {
                throw new AssertionError("still running after the test: " + running);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The threads, besides the test's own, that run the app's code or the loaders' (on a pool's
     * thread that earlier tests started, too), and the app's timers (not daemons): a pool's idle
     * thread, the HTTP server's and keep-alive timers or a reference queue never reach the resolver.
     */
    private static List<Thread> running() {
        List<Thread> running = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The test's own thread is excluded, since its stack holds app frames too.
            if (thread != Thread.currentThread() && thread.isAlive() && reachesTheApp(thread)) {
                running.add(thread);
            }
        }
        return running;
    }

    private static boolean reachesTheApp(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            // && binds tighter than ||, so the daemon check applies only to timer threads.
            if (frame.getClassName().startsWith("jp.co.prirevia.") || frame.getClassName().startsWith("android.support.")
                    || frame.getClassName().equals("java.util.TimerThread") && !thread.isDaemon()) {
                return true;
            }
        }
        return false;
    }
}
