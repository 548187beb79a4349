// Stand-in for the in-app billing helper, not Google Play: setup succeeds, nothing is owned, no
// SKU has details, and every purchase flow ends cancelled without a purchase. Only a test may
// mark a SKU as owned, through ownForTest.
package jp.co.prirevia.primebook.activities.store.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    // Purchase JSON by SKU, for the SKUs a test marked as owned.
    private static final Map<String, String> sOwned = new ConcurrentHashMap<String, String>();

    private boolean mSetupDone;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: from now on queryInventory reports {@code sku} as owned, with this developer
     * payload and no signature.
     */
    public static void ownForTest(String sku, String developerPayload) {
        try {
            sOwned.put(sku, new JSONObject().put("productId", sku)
                    .put("developerPayload", developerPayload).put("purchaseState", 0).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void enableDebugLogging(boolean enable) {
    }

    /** Calls the listener at once with a success result. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // Throws IabException here, where the in-app billing helper throws IllegalStateException
        // when not set up.
        if (!mSetupDone) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "IAB helper is not set up.");
        }
        final Inventory inventory = new Inventory();
        for (Map.Entry<String, String> owned : sOwned.entrySet()) {
            try {
                // Kept without a signature check, unlike the helper, which verifies purchases
                // against the public key.
                inventory.addPurchase(new Purchase(owned.getValue(), ""));
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, e.getMessage());
            }
        }
        return inventory;
    }

    /** Ends at once as cancelled by the user, without a purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
    }

    /** The store's answer for {@code sku}: success with an empty DETAILS_LIST. */
    public Bundle getSkuDetails(String sku) throws RemoteException {
        final Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    /** No purchase flow waits for an activity result, so nothing is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
    }
}
