package jp.co.prirevia.primebook.activities.store.billing;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.billing.util.Purchase;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Retrieves ZipFile information.
 */
public class ZipFileInfo {
    /**
     * The tag of the class.
     */
    private static final String TAG = ZipFileInfo.class.getSimpleName();

    /**
     * The shared ZipFile URL.
     */
    private final String mSharedZipUrl;

    /**
     * The mapping language -> (update time, download URL)
     */
    private final Map<String, Pair<Date, String>> mLanguageZipFiles;

    /**
     * The ZipFile update time.
     */
    private final Date mSharedZipUpdatedAt;

    /**
     * The URL where the server verifies the purchase.
     */
    private static final String VERIFY_URL = "https://store.example/m/verify_payment_request";

    /**
     * Constructor: creates ZipFile retriever and retrieves all zip file info.
     *
     * @param context           the context
     * @param book              the book to download
     * @param purchase          the purchase to verify if the book is paid.
     */
    @SneakyThrows
    public ZipFileInfo(final Context context, final StoreBook book, final Purchase purchase)
            throws IOException, InvalidPurchaseException {
        // One client is used per instance and closed in the finally block, whether parsing
        // succeeds or throws.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(TAG);
        try {

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // The long edge is sent first whatever the orientation. Portrait 1080x1920 and
            // landscape 1920x1080 both send 1920x1080.
            int longEdge = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
            int shortEdge = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("book_id", book.getBookId()));
            // Language and country come from the device default locale at construction time.
            data.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
            data.add(new BasicNameValuePair("country", Locale.getDefault().getCountry()));
            data.add(new BasicNameValuePair("resolution", longEdge + "x" + shortEdge));

            // With a null purchase, only the book and device fields are posted.
            if (purchase != null) {
                data.add(new BasicNameValuePair("signature", purchase.getSignature()));
                data.add(new BasicNameValuePair("data", purchase.getOriginalJson()));
            }

            // This throws InvalidPurchaseException for 401 and for any status other than 200 or
            // 302.
            String json = downloadJson(httpClient, VERIFY_URL, data);

            JSONObject parsedJson = new JSONObject(json);
            // Response keys come from string resources. A missing key throws JSONException, which
            // @SneakyThrows passes on unwrapped.
            mSharedZipUrl = parsedJson.getString(context.getString(R.string.store_json_url_shared));
            try {
                // An unparseable date is wrapped in RuntimeException.
                mSharedZipUpdatedAt = Constants.JSON_DATE_FORMAT.parse(
                        parsedJson.getString(context.getString(R.string.store_json_updated_at_shared)));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            Map<String, Pair<Date, String>> languageZipFiles = new HashMap<>();
            JSONObject langMappingObj = parsedJson.getJSONObject(context.getString(R.string.store_json_lang_mapping));
            // Every language the book supports must appear in the mapping, or getJSONObject
            // throws. Extra languages in the response are ignored.
            for (String language : book.getSupportedLanguages()) {
                JSONObject langObj = langMappingObj.getJSONObject(language);

                // Update time.
                String updateTimeStr = langObj.getString(context.getString(R.string.store_json_updated_at));

                // Downloadable URL.
                String zipFileUrl = langObj.getString(context.getString(R.string.store_json_url));

                Date updateTime;
                try {
                    updateTime = Constants.JSON_DATE_FORMAT.parse(updateTimeStr);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }

                // Write to the download info.
                languageZipFiles.put(language, new Pair<>(updateTime, zipFileUrl));
            }
            // The final field is assigned only after every language has parsed.
            mLanguageZipFiles = languageZipFiles;
        } finally {
            httpClient.close();
        }
    }

    /**
     * Given download url, get json response.
     *
     * @param httpClient a httpClient instance, must be closed by the caller.
     * @param serverUrl  the server url.
     * @param data       the POST data
     */
    @SneakyThrows
    private String downloadJson(final AndroidHttpClient httpClient, final String serverUrl,
                                final List<NameValuePair> data) {
        HttpPost httpPost = new HttpPost(serverUrl);
        // The form is URL-encoded as UTF-8 and posted again unchanged on each redirect.
        httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
        HttpResponse response = httpClient.execute(httpPost);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 401) {
            Log.w(TAG, "Server did not accept the verification!");
            throw new InvalidPurchaseException("Server did not accept the verification!");
        } else if (statusCode == 200) {
            InputStream is = response.getEntity().getContent();
            String json = IOUtils.toString(is, StandardCharsets.UTF_8);
            is.close();
            return json;
        } else if (statusCode == 302) {
            Header redirect = response.getFirstHeader("Location");
            if (redirect != null) {
                // Each redirect recurses once, using the same client and form data.
                return downloadJson(httpClient, redirect.getValue(), data);
            } else {
                throw new IOException("Something went wrong. status code 302 but no location defined.");
            }
        } else {
            Log.e(TAG, "something went wrong.");
            throw new InvalidPurchaseException("something went wrong.\n" + response.getStatusLine());
        }
    }

    /**
     * Getter for the language ZipFiles.
     *
     * @return The mapping language -> Pair(update time, URL)
     */
    public Map<String, Pair<Date, String>> getLanguageZipFiles() {
        // This is a read-only view; the map is not changed after construction.
        return Collections.unmodifiableMap(mLanguageZipFiles);
    }

    /**
     * Getter for the shared ZipFile.
     *
     * @return The pair of update time and ZipFile URL.
     */
    public Pair<Date, String> getSharedZipFile() {
        // A new pair is built on each call from the fields set in the constructor.
        return new Pair<>(getSharedZipUpdatedAt(), mSharedZipUrl);
    }

    /**
     * Getter for the shared ZipFile's update time.
     *
     * @return The update time.
     */
    public Date getSharedZipUpdatedAt() {
        return mSharedZipUpdatedAt;
    }
}
