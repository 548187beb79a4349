/*
 * Refreshes the detail dialog's download and purchase buttons, then posts a fresh copy of itself
 * on the same handler 500 ms later. The chain continues while the dialog's view is shown; once it
 * is not, one last update runs and nothing more is scheduled.
 */
package jp.co.prirevia.primebook.activities.store;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

class DownloadButtonsUpdater implements Runnable {

    /**
     * Dialog whose updateDownloadButtons does each refresh.
     */
    final BookDetailDialog dialog;

    final StoreBook book;

    final ViewGroup downloadButtons;

    final Button purchaseButton;

    final View view;

    /**
     * Created on the UI thread in onCreateView, so every run happens there.
     */
    final Handler handler;

    DownloadButtonsUpdater(BookDetailDialog dialog,
                           StoreBook book,
                           ViewGroup downloadButtons,
                           Button purchaseButton,
                           View view,
                           Handler handler) {
        this.dialog = dialog;
        this.book = book;
        this.downloadButtons = downloadButtons;
        this.purchaseButton = purchaseButton;
        this.view = view;
        this.handler = handler;
    }

    @Override
    public void run() {
        dialog.updateDownloadButtons(book, downloadButtons, purchaseButton);
        // isShown turns false once the view or one of its ancestors is hidden or detached, which
        // ends the polling when the dialog closes.
        if (view.isShown()) {
            handler.postDelayed(new DownloadButtonsUpdater(dialog,
                                                           book,
                                                           downloadButtons,
                                                           purchaseButton,
                                                           view,
                                                           handler),
                                500);
        }
    }
}
