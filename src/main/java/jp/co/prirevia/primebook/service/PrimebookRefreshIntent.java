package jp.co.prirevia.primebook.service;

import android.content.Intent;

/**
 * Intent that starts the refresh service, which works through the download, reload and delete
 * schedules. Callers have no Context at hand, so the component is set by name.
 */
public class PrimebookRefreshIntent extends Intent {

    private static final String PACKAGE = "jp.co.prirevia.primebook";
    private static final String SERVICE = PACKAGE + ".service.PrimebookRefreshService";

    public PrimebookRefreshIntent() {
        // The explicit component means only the refresh service receives the intent, whatever its
        // action.
        setClassName(PACKAGE, SERVICE);
    }

    /**
     * @param action the task for the service, e.g. "jp.co.prirevia.primebook.service.UPLOAD_ANSWERS"
     */
    public PrimebookRefreshIntent(String action) {
        super(action);
        // The action is carried as the task. The component is set as in the plain constructor.
        setClassName(PACKAGE, SERVICE);
    }
}
