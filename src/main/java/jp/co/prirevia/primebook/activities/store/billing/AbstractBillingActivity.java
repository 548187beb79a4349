package jp.co.prirevia.primebook.activities.store.billing;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.PrimebookActivity;
import jp.co.prirevia.primebook.activities.store.billing.util.IabException;
import jp.co.prirevia.primebook.activities.store.billing.util.IabHelper;
import jp.co.prirevia.primebook.activities.store.billing.util.IabResult;
import jp.co.prirevia.primebook.activities.store.billing.util.Inventory;
import jp.co.prirevia.primebook.activities.store.billing.util.Purchase;
import jp.co.prirevia.primebook.activities.store.billing.util.Security;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for in-app billing.
 */

public abstract class AbstractBillingActivity extends PrimebookActivity {
    /**
     * The tag of this class.
     */
    static final String TAG = AbstractBillingActivity.class.getSimpleName();

    /**
     * The purchase request code. Must be > 0.
     */
    private static final int RC_REQUEST = 54762;

    /**
     * The IAB helper.
     */
    private IabHelper mHelper;

    /**
     * The flag of helper setup.
     */
    boolean mHelperSetUp = false;

    /**
     * The monitor object for helper setup.
     */
    final Object mHelperMonitor = new Object();

    /**
     * The number of price cache.
     */
    private static final int MAX_PRICE_CACHE_SIZE = 100;

    /**
     * The flag of buy progress.
     */
    boolean mBuyProgress = false;

    /**
     * The flag of activity destroyed.
     */
    private boolean mActivityDestroyed = false;

    /**
     * The cache of price.
     */
    private final Map<String, String> priceCache = new LinkedHashMap<String, String>() {
        /**
         * Remove eldest entry if over MAX_PRICE_CACHE_SIZE.
         * {@inheritDoc}
         */
        @Override
        protected boolean removeEldestEntry(
                final Map.Entry<String, String> eldest) {
            // Once a 101st price is put, the oldest insertion is dropped, so at most 100 entries
            // remain. Reads do not refresh an entry's position.
            return this.size() > MAX_PRICE_CACHE_SIZE;
        }
    };

    /**
     * Buy a book.
     * @param productId The book id.
     * @param listener The listener.
     */
    final void doBuyProgress(final String productId, final OnBoughtListener listener) {
        // This method blocks on helper setup and on an inventory query, so it must not run on the
        // UI thread. buy() calls it from a worker thread.
        Flurry.bookBuyEvent(productId);
        waitUntilSetupFinished();

        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            // Only this one SKU is queried, without SKU details, to learn whether it is already
            // owned.
            Inventory inventory = mHelper.queryInventory(false, skuList);
            if (inventory.hasPurchase(productId)) {
                Purchase purchase = inventory.getPurchase(productId);
                // An owned purchase counts only if its payload matches the hash of its SKU and its
                // signature verifies against the app public key. Otherwise it is removed from this
                // inventory object and reported as error -1003.
                if (purchase != null && verifyDeveloperPayload(purchase)
                        && Security.verifyPurchase(
                                Constants.getApplicationPublicKey(),
                                purchase.getOriginalJson(),
                                purchase.getSignature())) {
                    listener.onBought(purchase);
                } else {
                    inventory.erasePurchase(productId);
                    listener.onError(-1003, getString(R.string.store_verification_failed));
                }
            } else {
                // payload derived from the product id
                String payload = getPayload(productId);

                // launch the purchase UI flow.
                // We will be notified of completion via the listener below
                mHelper.launchPurchaseFlow(this, productId, RC_REQUEST,
                        new IabHelper.OnIabPurchaseFinishedListener() {
                            /**
                             * Listener that's called when the purchase flow finishes.
                             * {@inheritDoc}
                             */
                            @Override
                            public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
                                if (result.isFailure()) {
                                    // On failure, the billing response code is passed on with its
                                    // localized description appended to the message.
                                    listener.onError(result.getResponse(),
                                            getString(R.string.store_error_purchasing) + getResponseDescFromResources(result.getResponse()));
                                    return;
                                }

                                if (purchase == null || !verifyDeveloperPayload(purchase)) {
                                    listener.onError(result.getResponse(), getString(R.string.store_verification_failed));
                                    return;
                                }

                                // The bought event is logged only after the result succeeded and
                                // the payload matched.
                                Flurry.bookBoughtEvent(productId);

                                listener.onBought(purchase);
                            }
                        }, payload);
            }
        } catch (IabException e) {
            // Any inventory query failure is reported with error code 2 and the exception message.
            listener.onError(2, e.getMessage());
        }
    }

    /**
     * Builds the hash value.
     * @param message The message.
     * @return The hash value.
     */
    private String getHash(final String message) {
        // The result is an upper-case hex string with two characters per digest byte. SHA-512
        // gives 64 bytes, so 128 characters. The width keeps leading zero bytes, and signum 1
        // keeps the value positive.
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 is supposed to exist", e);
        }
        digester.reset();
        byte[] bytes = digester.digest(message.getBytes());
        BigInteger bigInt = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "X", bigInt);
    }

    /**
     * Builds the payload.
     * @param bookId The book id.
     * @return The payload.
     */
    private String getPayload(final String bookId) {
        // The same salt and id always give the same payload. That is why verifyDeveloperPayload
        // can recompute it from the purchase's SKU alone.
        return getHash(Constants.getDeveloperSalt() + bookId);
    }

    /**
     * Wait for helper setup.
     */
    private void waitUntilSetupFinished() {
        // The destroyed check uses the same lock as onDestroy, so no new wait begins after
        // teardown has started.
        synchronized (mHelperMonitor) {
            if (mActivityDestroyed) {
                throw new IllegalStateException("This activity has been already destroyed! Please avoid using destroyed activities.");
            }
            // The loop covers spurious wakeups. Interrupts are swallowed, so the wait ends only
            // when mHelperSetUp becomes true.
            while (!mHelperSetUp) {
                try {
                    mHelperMonitor.wait();
                } catch (InterruptedException e) {
                    // ignored intentionally
                }
            }
        }
    }

    /**
     * Buy a book.
     * @param bookId The book id.
     * @param listener The listener.
     */
    public void buy(final String bookId, final OnBoughtListener listener) {
        final String productId = bookId;
        // This method returns at once. The listener may be called on this worker thread or from
        // the helper's purchase callback, not necessarily on the UI thread.
        new Thread() {
            /**
             * Run a buying progress.
             */
            @Override
            public void run() {
                // Buy threads are serialized on the activity.
                synchronized (AbstractBillingActivity.this) {
                    // Only one buy runs at a time per activity. Later threads wait on the activity
                    // monitor until mBuyProgress is cleared.
                    while (mBuyProgress) {
                        try {
                            AbstractBillingActivity.this.wait();
                        } catch (InterruptedException e) {
                            // ignored intentionally
                        }
                    }
                    mBuyProgress = true;
                }
                // This runs outside the lock. For a new purchase it returns once the purchase flow
                // is launched, not when it completes.
                doBuyProgress(productId, listener);
                synchronized (AbstractBillingActivity.this) {
                    // Every waiting buyer is woken; one takes the slot and the others wait again.
                    mBuyProgress = false;
                    AbstractBillingActivity.this.notifyAll();
                }
            }
        }.start();
    }

    /**
     * Get the price for a book, calling the google play server.
     * @param book The book
     * @return The book price, or null if no book found.
     */
    public String getPriceForBook(final StoreBook book) {
        // A cached price skips setup and the network. A miss blocks on setup and a remote query,
        // so call this off the UI thread.
        String key = getSkuForBook(book);
        String result = priceCache.get(key);
        if (result == null) {
            waitUntilSetupFinished();
            try {
                Bundle skuDetails = mHelper.getSkuDetails(key);
                // A non-OK response, no matching SKU or an exception returns null. Null is never
                // cached, so the next call queries again.
                int responseCode = skuDetails.getInt("RESPONSE_CODE");
                if (responseCode == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    // The first entry whose productId equals the key is cached and returned.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String productId = object.optString("productId");
                        if (key.equals(productId)) {
                            result = object.optString("price");
                            priceCache.put(key, result);
                            return result;
                        }
                    }
                    return null;
                } else {
                    return null;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Cannot get the price of the book due to remote exception.", e);
                return null;
            } catch (JSONException e) {
                Log.e(TAG, "Cannot get the price of the book due to a malformed json from the App Store.", e);
                return null;
            }
        } else {
            return result;
        }
    }

    /**
     * Get the string corresponding to the ID of the billing result.
     * @param id The billing result ID.
     * @return The string for the ID.
     */
    public String getResponseDescFromResources(final int id) {
        // The response code is mapped to a string resource by field name. For example, -1003
        // becomes store_response_description__1003. A missing field falls back to
        // store_response_unknown.
        String name = "store_response_description_" + id;
        name = name.replace("-", "_");
        int fallback = R.string.store_response_unknown;
        try {
            fallback = R.string.class.getField(name).getInt(null);
        } catch (Exception e) {
            //  ignored intentionally
        }
        return getString(fallback);
    }

    /**
     * Gets the SKU for a book.
     * @param book The book.
     * @return The SKU for {@param book}
     */
    public String getSkuForBook(final StoreBook book) {
        // For example, book id AB12 gives the SKU primebook.ab12.
        return "primebook." + book.getBookId().toLowerCase();
    }

    /**
     * Check whether the given book id is purchased.
     *
     * @param productId the product id
     * @return true if purchased, false otherwise.
     */
    public boolean isPurchased(final String productId) {
        // This applies the same payload and signature checks as the owned branch of doBuyProgress.
        // A query failure reads as not purchased. It blocks, so call it off the UI thread.
        boolean found = false;
        waitUntilSetupFinished();
        // This call blocks until the inventory query has finished.
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(productId);
            Inventory inventory = mHelper.queryInventory(false, skuList);
            if (inventory.hasPurchase(productId)) {
                Purchase purchase = inventory.getPurchase(productId);
                if (purchase != null && verifyDeveloperPayload(purchase)
                        && Security.verifyPurchase(
                                Constants.getApplicationPublicKey(),
                                purchase.getOriginalJson(),
                                purchase.getSignature())) {
                    found = true;
                }
            }

        } catch (IabException e) {
            //  ignored intentionally
        }
        return found;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The helper exists and can handle RC_REQUEST results only after setup, so this blocks
        // until then.
        waitUntilSetupFinished();

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * The application's public key.
         */
        String base64EncodedPublicKey = Constants.getApplicationPublicKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            /**
             * Listener that's called when we finish setup.
             * {@inheritDoc}
             */
            @Override
            public void onIabSetupFinished(final IabResult result) {
                // On failure the flag is never set. The user is informed and the activity
                // finishes.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    inform(getString(R.string.store_problem_setting_up_billing) + " " + result);
                    finish();
                    return;
                }

                // Wake up threads waiting for the setup.
                synchronized (mHelperMonitor) {
                    // The flag is set and waiters notified under mHelperMonitor, so a waiter
                    // cannot miss the wakeup between its check and its wait.
                    mHelperSetUp = true;
                    mHelperMonitor.notifyAll();
                }
            }
        });
    }

    /**
     * Callbacks may arrive on a background thread.
     */
    public interface OnBoughtListener {
        /**
         * Implement to get success notification.
         *
         * @param purchase the purchase
         */
        void onBought(Purchase purchase);

        /**
         * Implement to get error notification.
         *
         * @param errorCode the error message code
         * @param errorMessage the error message
         */
        void onError(int errorCode, String errorMessage);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        /**
         * Releases the helper's resources. The helper is no longer usable.
         */
        synchronized (mHelperMonitor) {
            // The activity is marked destroyed under the monitor, so later waitUntilSetupFinished
            // calls throw instead of reaching the disposed helper.
            mActivityDestroyed = true;
            mHelperSetUp = false;
            if (mHelper != null) {
                mHelper.dispose();
            }
            mHelper = null;
        }
    }

    /**
     * {@inheritDoc}
     * Clear the price cache.
     */
    @Override
    public void onLowMemory() {
        // Only cached prices are dropped; they are fetched again on demand.
        priceCache.clear();
        super.onLowMemory();
    }
    /**
     * Verifies the developer payload of a purchase.
     */
    public boolean verifyDeveloperPayload(final Purchase p) {
        // A missing payload gives false, because the recomputed hash is never null.
        String payload = p.getDeveloperPayload();
        return (getPayload(p.getSku()).equals(payload));
    }
}
