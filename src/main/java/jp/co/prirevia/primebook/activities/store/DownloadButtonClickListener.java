/*
 * Extends the buy flow so that a successful or free purchase ends in a download request handed to
 * the web view. onPurchaseSucceed starts a new thread that runs download, which builds a
 * ZipFileInfo for the book and purchase. It then assembles a JSON description of the shared zip
 * and of the zip for the chosen language, and passes it as a string to
 * WebViewInterface.downloadBook. Failures along the way are reported through complain and end the
 * attempt.
 */
package jp.co.prirevia.primebook.activities.store;

import android.util.Log;
import android.util.Pair;

import java.io.IOException;
import java.util.Date;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.billing.AbstractBillingActivity;
import jp.co.prirevia.primebook.activities.store.billing.InvalidPurchaseException;
import jp.co.prirevia.primebook.activities.store.billing.ZipFileInfo;
import jp.co.prirevia.primebook.activities.store.billing.util.Purchase;
import jp.co.prirevia.primebook.activities.webview.WebViewInterface;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadButtonClickListener extends BuyButtonClickListener {

    private static final String TAG = DownloadButtonClickListener.class.getSimpleName();

    final private String mLanguage;
    /**
     * Same book and billing activity as those passed to the superclass constructor, kept here
     * alongside the chosen language and the web view bridge.
     */
    final private StoreBook mBook;
    final private WebViewInterface mWebViewInterface;
    final private AbstractBillingActivity mBillingActivity;

    public DownloadButtonClickListener(AbstractBillingActivity activity, String language,
            StoreBook book, WebViewInterface webViewInterface) {
        super(activity, book);
        mLanguage = language;
        mBook = book;
        mWebViewInterface = webViewInterface;
        mBillingActivity = activity;
    }

    @Override
    protected void onPurchaseSucceed(final Purchase purchase) {
        super.onPurchaseSucceed(purchase);
        // download runs on a fresh thread, so complain and downloadBook are called from that
        // thread rather than from the one that delivered the purchase.
        new Thread() {
            @Override
            public void run() {
                download(purchase);
            }
        }.start();
    }

    final void download(Purchase purchase) {
        final StoreBook book = mBook;
        // A null purchase is accepted only for a free book, which matches the free path in the
        // superclass.
        if (purchase == null && !book.isFree()) {
            mBillingActivity.complain("Book is not free and not paid.");
        } else {
            ZipFileInfo zipFileInfo = null;
            // Each catch returns, so zipFileInfo is non-null below; the specific exceptions are
            // caught ahead of the general one, so each gets its own message.
            try {
                zipFileInfo = new ZipFileInfo(mBillingActivity, mBook, purchase);
            } catch (InvalidPurchaseException e) {
                // problem during purchase/verifying it
                mBillingActivity.complain("Purchase is invalid!");
                return;
            } catch (IOException e) {
                mBillingActivity.complain("Network problems. Please try again later.");
                return;
            } catch (Exception e) {
                mBillingActivity.complain("Internal Error.");
                return;
            }
            try {
                // For language "en" the result looks like {"book_id":…, "name":…,
                // "shared_zip_url":…, "shared_zip_updated_at":…, "cover_image_url":…,
                // "language_zip_files":{"en":{"language_zip_url":…, "language_zip_updated_at":…}},
                // "langs_to_download":["en"]}.
                final JSONObject table = new JSONObject();
                table.put("book_id", book.getId());
                table.put("name", book.getName());
                // Each Pair holds the update time first and the URL second, and the time is
                // written with the shared JSON date format.
                table.put("shared_zip_url", zipFileInfo.getSharedZipFile().second);
                table.put("shared_zip_updated_at",
                        Constants.JSON_DATE_FORMAT.format(zipFileInfo.getSharedZipFile().first));
                table.put("cover_image_url", book.getCoverImageUrl());
                final JSONArray languages = new JSONArray();
                final JSONObject langToDownload = new JSONObject();
                // Only the one language given to the constructor is listed and described.
                languages.put(mLanguage);
                final Pair<Date, String> langInfo = zipFileInfo.getLanguageZipFiles().get(mLanguage);
                // Caught below, so the user is told that the download failed.
                if (langInfo == null) throw new JSONException("No zip file for " + mLanguage);
                final JSONObject detail = new JSONObject();
                detail.put("language_zip_url", langInfo.second);
                detail.put("language_zip_updated_at", Constants.JSON_DATE_FORMAT.format(langInfo.first));
                langToDownload.put(mLanguage, detail);
                table.put("language_zip_files", langToDownload);
                table.put("langs_to_download", languages);
                mWebViewInterface.downloadBook(table.toString());
            } catch (JSONException e) {
                // Reached both when a put fails and when no zip exists for the language, and in
                // either case nothing is sent to the web view.
                Log.e(TAG, "cannot download the book", e);
                mBillingActivity.complain(mBillingActivity.getString(R.string.error_download));
            }
        }
    }
}
