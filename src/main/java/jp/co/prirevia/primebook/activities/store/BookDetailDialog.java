/*
 * Shows a store book's details in a dialog fragment: title, description, cover, credits, age and
 * category icons, a purchase button with a price label, and one download button per supported
 * language. The book id comes in as a string argument, and onAttach requires the host to be an
 * AbstractBillingActivity, which supplies price, SKU and purchase state. onCreateView builds the
 * views and then posts a DownloadButtonsUpdater, which calls updateDownloadButtons every 500 ms
 * while the view is shown. For paid books, a background thread refreshes mPurchased every second,
 * and that flag decides whether the purchase button or the download buttons are visible.
 * Per-language download status is read as JSON from a WebViewInterface.
 */
package jp.co.prirevia.primebook.activities.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.BookPlayerActivity;
import jp.co.prirevia.primebook.activities.store.billing.AbstractBillingActivity;
import jp.co.prirevia.primebook.activities.webview.WebViewInterface;
import jp.co.prirevia.primebook.activities.webview.WebViewInterfaceImpl;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;
import jp.co.prirevia.primebook.service.jsonparser.database.CursorStoreBook;
import jp.co.prirevia.primebook.service.jsonparser.database.UnknownBookIdException;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailDialog extends DialogFragment {

    /**
     * Arguments key whose string value is the book id handed to CursorStoreBook; onCreateView
     * throws if it is absent.
     */
    public static final String EXTRA_BOOK = "book";

    public static final String FRAGMENT_TAG = "book detail dialog";

    private static final String TAG = BookDetailDialog.class.getSimpleName();

    /**
     * Maps a download status string from the status JSON to the icon drawn at the left of a
     * language button; filled once in the static block at the end of the class.
     */
    private static final Map<String, Integer> STATUS_CODES;

    /**
     * Set in onAttach and used for prices, SKUs, purchase checks, Picasso and starting the player.
     */
    AbstractBillingActivity mActivity;

    /**
     * Language code to its download button; rebuilt by setDownloadButtons and looked up by
     * updateDownloadButtons, so both must see the same language codes for a book.
     */
    private final Map<String, Button> mDownloadButtonMap = new HashMap<>();

    /**
     * Created in onCreateView; supplies the download status JSON and is passed to each
     * DownloadButtonClickListener.
     */
    private WebViewInterface mWebViewInterface;

    /**
     * Written by the polling thread started in onCreateView and read on the UI thread by
     * updateDownloadButtons; free books never set it, since they show download buttons regardless.
     */
    boolean mPurchased = false;

    /**
     * Builds the credits text: one line per language, with the language's display name formatted
     * into the voice-author template and that language's voice author appended, then the BGM,
     * picture and general voice author lines; a book with two languages gives five
     * newline-terminated lines.
     */
    private String getAuthors(StoreBook book) {
        StringBuilder result = new StringBuilder();

        for (String key : book.getSortedSupportedLanguages()) {
            // The key is taken as a language code and named in the device's default locale.
            Locale locale = new Locale(key);
            result.append(String.format(Locale.getDefault(),
                                        getString(R.string.voice_author_language),
                                        locale.getDisplayLanguage(Locale.getDefault())))
                  .append(book.getVoiceAuthor(key))
                  .append('\n');
        }
        result.append(getString(R.string.bgm_author)).append(book.getBgmAuthor()).append('\n');
        result.append(getString(R.string.picture_author)).append(book.getPictureAuthor()).append('\n');
        result.append(getString(R.string.voice_author)).append(book.getVoiceAuthor()).append("\n");

        return result.toString();
    }

    /**
     * Fills the book_store_price template with the free label, the purchased label or the store
     * price; only the paid branch asks the billing activity, and a null price there becomes the
     * price_broken label.
     */
    private String getBuyString(StoreBook book) {
        String price = null;
        if (book.isFree()) {
            price = getString(R.string.free_price);
        } else {
            if (mActivity.isPurchased(mActivity.getSkuForBook(book))) {
                price = getString(R.string.purchased_price);
            } else {
                price = mActivity.getPriceForBook(book);
            }

            if (price == null) {
                price = getString(R.string.price_broken);
            }
        }
        return String.format(Locale.getDefault(), getString(R.string.book_store_price), price);
    }

    /**
     * Clears the group and the map, then inflates one bare button per supported language in the
     * priority order from LanguageUtilities; text, icon and listener are set later by
     * updateDownloadButtons.
     */
    private void setDownloadButtons(LayoutInflater inflater, StoreBook book, ViewGroup downloadButtonsGroup) {
        downloadButtonsGroup.removeAllViews();
        mDownloadButtonMap.clear();

        // Instantiate the language button and add it to the download group
        List<String> languages = LanguageUtilities.sortLanguagesToPriority(getResources(),
                                                                           book.getSupportedLanguages());
        for (String language : languages) {
            Button downloadButton = (Button) inflater.inflate(R.layout.book_details_download_button,
                                                              downloadButtonsGroup,
                                                              false);
            // Inflating against the group with attachToRoot false returns the button itself with
            // the group's layout params, so it is added by hand.
            downloadButtonsGroup.addView(downloadButton);
            mDownloadButtonMap.put(language, downloadButton);
        }
    }

    /**
     * Shows one icon per category key by looking up the R.id field "store_details_" plus the
     * lower-cased key through reflection.
     */
    private void setMiCategories(StoreBook book, View root) {
        Set<String> categories = book.getMiCategoryKeys();
        Field field;

        for (String category : categories) {
            try {
                field = R.id.class.getField("store_details_" + category.toLowerCase());
                View view = root.findViewById(field.getInt(null));
                view.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(TAG, "cannot find view for " + category, e);
            }
        }
    }

    /**
     * Picks the drawable named "ic_age" plus the recommended age by reflection, so age 3 gives
     * R.drawable.ic_age3; when no field matches, the image is cleared instead.
     */
    private void setRecommendedAge(StoreBook book, ImageView age) {
        Field field;
        try {
            field = R.drawable.class.getField("ic_age" + book.getRecommendedAge());
            age.setImageResource(field.getInt(null));
        } catch (Exception e) {
            Log.e(TAG, "cannot set the image resource.", e);
            age.setImageBitmap(null);
        }
    }

    /**
     * Parses the book's download status, chooses between the purchase button and the download
     * group, then gives each language button its icon, its label and a click action that depend on
     * the status.
     */
    final void updateDownloadButtons(final StoreBook book, final View downloadButtons, final View purchaseButton) {
        try {
            JSONObject json = new JSONObject(mWebViewInterface.getDownloadStatus(book.getBookId()));
            // Paid and not yet purchased shows only the purchase button; free or purchased books
            // show only the download group.
            if (((!book.isFree()) && (! mPurchased))) {
                downloadButtons.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.VISIBLE);
            } else {
                downloadButtons.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
            }

            for (String language : book.getSupportedLanguages()) {
                Locale locale = new Locale(language);
                // Names the language in its own language, so "de" shows as "Deutsch".
                final String languageName = locale.getDisplayLanguage(locale);

                // Kept when the JSON has no entry or no status for this language.
                String status = "download";
                try {
                    status = json.getJSONObject(language).getString("status");
                } catch (JSONException e) {
                    // Do nothing, the status will be download
                }
                Button b = mDownloadButtonMap.get(language);
                assert b != null;

                // The icon comes from STATUS_CODES keyed by the status string.
                b.setCompoundDrawablesWithIntrinsicBounds(STATUS_CODES.get(status), 0, 0, 0);
                b.setText(languageName);

                // Downloaded: tapping opens BookPlayerActivity with the internal id that BookModel
                // resolves from the server book id.
                if (status.equals("downloaded")) {
                    b.setEnabled(true);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(mActivity, BookPlayerActivity.class);
                            i.putExtra("book_id",
                                       BookModel.getInternalBookId(mActivity, book.getBookId()));
                            startActivity(i);
                        }
                    });
                } else if (status.equals("broken") ||
                        status.equals("download")) {
                    // Broken or not yet downloaded: DownloadButtonClickListener handles the
                    // download for this language.
                    b.setEnabled(true);
                    b.setOnClickListener(new DownloadButtonClickListener(mActivity,
                                                                         language,
                                                                         book,
                                                                         mWebViewInterface));
                } else if (status.equals("downloading")) {
                    // We will not accept to start the download twice, but disable the button
                    b.setEnabled(false);
                    b.setOnClickListener(null);

                    // If we are already downloading, start the animation if we have one
                    AnimationDrawable ad = (AnimationDrawable) b.getCompoundDrawables()[0];
                    if (ad != null) {
                        ad.start();
                    }
                }
            }
        } catch (JSONException e) {
            // Only the outer parse can throw here, since the per-language lookup catches its own
            // JSONException; it is rethrown unchecked.
            throw new RuntimeException("The json needs to be valid since it was generated by an JSONObject.");
        }
    }

    /**
     * Fails fast for any other host, since every price, SKU, purchase and player call goes through
     * mActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(getActivity() instanceof AbstractBillingActivity)) {
            throw new IllegalStateException("I expect that the activity is an instance of AbstractBillingActivity!");
        }
        mActivity = (AbstractBillingActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing arguments bundle or book id throws before any view is built.
        Bundle args = getArguments();
        if ((args == null) || (args.getString(EXTRA_BOOK) == null)) {
            Log.e(TAG, "ERROR: No book given! This should not happen!");
            throw new IllegalArgumentException("ERROR: No book given! This should not happen!");
        }

        // First get the book
        final StoreBook book;
        try {
            // An unknown id becomes an IllegalArgumentException.
            book = new CursorStoreBook(getActivity(), args.getString(EXTRA_BOOK));
        } catch (UnknownBookIdException e) {
            Log.e(TAG, "ERROR: Non-existing book given! This should not happen!", e);
            throw new IllegalArgumentException("ERROR: Non-existing book given! This should not happen!", e);
        }

        mWebViewInterface = new WebViewInterfaceImpl(getActivity().getApplicationContext());

        // Title removal must be requested before the dialog's content is set, which DialogFragment
        // does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.book_details_layout, null, false);

        TextView title = (TextView) view.findViewById(R.id.storeDetailsTitle);
        TextView description = (TextView) view.findViewById(R.id.storeDetailsDescription);
        TextView authors = (TextView) view.findViewById(R.id.storeDetailsAuthors);
        ImageView cover = (ImageView) view.findViewById(R.id.storeDetailsCover);
        ImageView recommendedAge = (ImageView) view.findViewById(R.id.storeItemBookRecommendedAge);
        ViewGroup downloadButtons = (ViewGroup) view.findViewById(R.id.store_details_downloadButtons);
        Button purchaseButton = (Button) view.findViewById(R.id.storePurchaseButton);

        setRecommendedAge(book, recommendedAge);
        setMiCategories(book, view);

        // Picasso loads the cover asynchronously, resized to the store preference dimensions, with
        // its fade-in turned off.
        Picasso.with(mActivity)
         .load(book.getCoverImageUrl())
         .noFade().resize(mActivity.getResources().getDimensionPixelSize(R.dimen.store_image_preference_width),
                 mActivity.getResources().getDimensionPixelSize(R.dimen.store_image_preference_height))
         .into(cover);

        title.setText(book.getName());
        description.setText(book.getDescription());
        authors.setText(getAuthors(book));
        purchaseButton.setText(getBuyString(book));
        purchaseButton.setOnClickListener(new BuyButtonClickListener(mActivity, book));

        // Bound to the UI thread's looper and shared by the whole chain of updaters.
        Handler handler = new Handler();

        // The buttons must be in mDownloadButtonMap before the first update runs, so this comes
        // before the post.
        setDownloadButtons(inflater, book, downloadButtons);

        // The first update runs after onCreateView returns; later ones are rescheduled by the
        // updater itself.
        handler.post(new DownloadButtonsUpdater(this, book, downloadButtons, purchaseButton, view, handler));

        if (!book.isFree()) {
            // Read once on the UI thread so that the first update already has the purchase state.
            mPurchased = mActivity.isPurchased(mActivity.getSkuForBook(book));

            // Polls the purchase state every second while the view is shown and ends when it is
            // not.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // The sleep comes before the first isShown check because the view is not
                        // yet attached when onCreateView returns, and the loop would otherwise end
                        // at once.
                        Thread.sleep(1000);
                        while (view.isShown()) {
                            mPurchased = mActivity.isPurchased(mActivity.getSkuForBook(book));
                            Thread.sleep(1000);
                        }
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }.start();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Copies the window's current attributes so that only the size changes.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = getDialog().getWindow();
        params.copyFrom(window.getAttributes());

        // The dialog spans the full width and is only as tall as its content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(params);
    }

    static {
        // Keys are the status values from the download status JSON, including the "download"
        // default used when none is given.
        Map<String, Integer> tmp = new HashMap<>();
        tmp.put("downloaded", R.drawable.ic_downloaded);
        tmp.put("download", R.drawable.ic_download);
        tmp.put("downloading", R.drawable.ic_downloading);
        tmp.put("broken", R.drawable.ic_broken);
        STATUS_CODES = Collections.unmodifiableMap(tmp);
    }
}
