/*
 * Starts a book purchase when a buy button is tapped. A free book goes straight to
 * onPurchaseSucceed with a null purchase. A paid book may first show a child warning dialog, and
 * then doBuyProcess asks the billing activity to buy the book's SKU. The purchase callback checks
 * the developer payload and then the signature against the application public key, and it calls
 * onPurchaseSucceed with the Purchase only when both checks pass. Failures are shown to the user
 * through complain and logged as an abort event with the book id, while onPurchaseSucceed does
 * nothing here and is the hook a subclass overrides to act on a purchase.
 */
package jp.co.prirevia.primebook.activities.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.billing.AbstractBillingActivity;
import jp.co.prirevia.primebook.activities.store.billing.util.Purchase;
import jp.co.prirevia.primebook.activities.store.billing.util.Security;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

public class BuyButtonClickListener implements View.OnClickListener {

    static final String TAG = BuyButtonClickListener.class.getSimpleName();

    /**
     * Activity that runs billing, shows errors and provides strings and preferences; the book to
     * buy sits beside it and neither changes after construction.
     */
    final AbstractBillingActivity mBillingActivity;
    final StoreBook mBook;

    public BuyButtonClickListener(AbstractBillingActivity activity, StoreBook book) {
        mBook = book;
        mBillingActivity = activity;
    }

    @Override
    public void onClick(final View buyButton) {
        // The button is disabled only while buy() runs and then gets back the state it had before,
        // so a button that was already disabled stays disabled.
        final boolean enabled = buyButton.isEnabled();
        buyButton.setEnabled(false);
        buy();
        buyButton.setEnabled(enabled);
    }

    private void buy() {
        if (mBook.isFree()) {
            // A null purchase marks the free path, so an override of onPurchaseSucceed must accept
            // null.
            onPurchaseSucceed(null);
        } else {
            showChildModeWarning();
        }
    }

    final void doBuyProcess() {
        // The SKU comes from the billing activity's mapping for this book, and the outcome arrives
        // through exactly one of the two callbacks below.
        mBillingActivity.buy(mBillingActivity.getSkuForBook(mBook),
                new AbstractBillingActivity.OnBoughtListener() {
                    @Override
                    public void onBought(final Purchase purchase) {
                        // A null purchase counts as unverified, and the signature is checked only
                        // after the payload check passes, so signed is true only when both
                        // succeed.
                        final boolean verified = purchase == null ? false :
                                mBillingActivity.verifyDeveloperPayload(purchase);
                        final boolean signed = !verified ? false :
                                Security.verifyPurchase(Constants.getApplicationPublicKey(),
                                        purchase.getOriginalJson(), purchase.getSignature());
                        if (!signed) {
                            mBillingActivity.complain(mBillingActivity.getString(R.string.error_signature));
                            // Logs the fixed code -1003 for this case instead of a code supplied
                            // by billing.
                            Flurry.bookBuyAbortEvent(mBook.getBookId(), -1003);
                        } else {
                            onPurchaseSucceed(purchase);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        // Billing errors pass their own message and code straight through to the
                        // user and to the analytics event.
                        mBillingActivity.complain(errorMsg);
                        Flurry.bookBuyAbortEvent(mBook.getBookId(), errorCode);
                    }
                });
    }

    protected void onPurchaseSucceed(Purchase purchase) {
    }

    /**
     * Show a confirmation to the user to tell his child not to buy.
     */
    private void showChildModeWarning() {
        // When the user has turned the warning off, buying starts at once without a dialog.
        if (Preferences.isShowChildOnlyWarning(mBillingActivity)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(mBillingActivity, R.style.MyAlertDialogStyle));
            final ContextThemeWrapper alertDialogContext =
                    new ContextThemeWrapper(mBillingActivity, R.style.MyAlertDialogStyle);
            // The checkbox is inflated with no parent, so the dialog becomes its only container
            // once it is set as the view.
            final CheckBox box = (CheckBox) View.inflate(alertDialogContext, R.layout.checkbox_dont_show_again, null);
            builder.setMessage(R.string.child_only);
            builder.setView(box);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A ticked box means do not show again, so the stored flag is its negation.
                    Preferences.setShowChildOnlyWarning(mBillingActivity, !box.isChecked());
                    // Buying starts only from OK; cancelling, pressing back or touching outside
                    // just closes the dialog and nothing is bought.
                    doBuyProcess();
                }
            });
            builder.setCancelable(true);
            final AlertDialog dlg = builder.create();
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        } else {
            doBuyProcess();
        }
    }
}
