/*
 * Feeds the store list from a cursor: each row shows a book's title, short description, cover,
 * category icons, age icon, language labels and price. newView inflates a row and caches its views
 * in a ViewHolder tag. bindView reads the server book id from the column index that swapCursor
 * records; when the row held a different book, it blanks the row and starts a thread that loads
 * the CursorStoreBook and its price, posting view updates back with runOnUiThread. Rows are
 * recycled, so each posted update applies only while holder.mBookId still matches. The context
 * must be an AbstractBillingActivity, which supplies price, SKU and purchase state.
 */
package jp.co.prirevia.primebook.activities.store;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.billing.AbstractBillingActivity;
import jp.co.prirevia.primebook.service.jsonparser.database.CursorStoreBook;
import jp.co.prirevia.primebook.service.jsonparser.database.UnknownBookIdException;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

public class BookStoreDbAdapter extends CursorAdapter {

    static final String TAG = BookStoreDbAdapter.class.getSimpleName();

    private static final int LAYOUT = R.layout.book_store_item_layout;

    /**
     * Index of the "book_server_id" column, set in swapCursor and -1 while there is no cursor.
     */
    private int mServerBookIdIndex;

    /**
     * Billing host, also used for strings, resources, Picasso and runOnUiThread.
     */
    final AbstractBillingActivity mContext;

    private LayoutInflater mInflater;

    public BookStoreDbAdapter(AbstractBillingActivity context, Cursor cs, int flags) {
        super(context, cs, flags);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Returns the bare price text: the free label, the purchased label, the store price, or
     * price_not_available when a paid book has no price; it is called on the worker thread in
     * bindView.
     */
    final String getPrice(StoreBook book) {

        String price = null;
        if (book.isFree()) {
            price = mContext.getString(R.string.free_price);
        } else {
            if (mContext.isPurchased(mContext.getSkuForBook(book))) {
                price = mContext.getString(R.string.purchased_price);
            } else {
                price = mContext.getPriceForBook(book);
            }

            if (price == null) {
                price = mContext.getString(R.string.price_not_available);
            }
        }

        return price;
    }

    /**
     * Hides every category icon listed in R.array.MI_categories, so a recycled row loses the
     * previous book's icons; names with no matching id or view are skipped.
     */
    private void hideMiCategories(View root) {
        String[] categories = mContext.getResources().getStringArray(R.array.MI_categories);

        for (int i = 0; i < categories.length; i++) {
            String category = categories[i];
            try {
                Field field = R.id.class.getField("store_details_" + category.toLowerCase());
                View view = root.findViewById(field.getInt(null));
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot find view for " + category, e);
            }
        }
    }

    private void setBackground(TextView t, String language) {

        int resource = R.drawable.language_bg_unknown;

        try {
            // A code of "EN" maps to R.drawable.language_bg_en; when no field matches, the
            // language_bg_unknown default is kept.
            Field field = R.drawable.class.getField("language_bg_" + language.toLowerCase());
            resource = field.getInt(null);
        } catch (Exception e) {
            Log.e(TAG, "Cannot find resource for language " + language, e);
        }
        t.setBackgroundResource(resource);
    }

    /**
     * Hides all category icons first, then shows only this book's icons, found through the R.id
     * field "store_details_" plus the lower-cased key.
     */
    final void setMiCategories(StoreBook book, View row) {
        Set<String> categories = book.getMiCategoryKeys();

        hideMiCategories(row);

        Field field;
        for (String category : categories) {
            try {
                field = R.id.class.getField("store_details_" + category.toLowerCase());
                View view = row.findViewById(field.getInt(null));
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot find view for " + category, e);
            }
        }
    }

    final void setRecommendedAge(StoreBook book, ImageView age) {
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
     * Show one label for each language supported by this book.
     */
    final void showSupportedLanguages(StoreBook book, ViewGroup root) {
        // Recycled rows still hold the previous book's labels.
        root.removeAllViews();

        TextView supportedLanguage;

        List<String> supportedLanguages = book.getSortedSupportedLanguages();

        for (int i = 0; i < supportedLanguages.size(); i++) {
            String s = supportedLanguages.get(i);

            supportedLanguage = (TextView) mInflater.inflate(R.layout
                                                                     .book_store_item_layout_language, root, false);

            // The label shows the code upper-cased, so "en" becomes "EN", while the background
            // lookup receives the code as given.
            supportedLanguage.setText(s.toUpperCase(Locale.getDefault()));
            setBackground(supportedLanguage, s);

            root.addView(supportedLanguage);
        }
    }

    /**
     * Rows are recycled, so the holder records the book it was last bound to; background results
     * apply only while it still shows that book, at whatever position.
     */
    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        final String bookId;
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Holding the holder lock while rebinding keeps this book check and reset from
        // interleaving with the posted update below, which takes the same lock.
        synchronized (holder) {
            final int position = cursor.getPosition();
            // Recorded, but the background steps compare only mBookId.
            holder.mPosition = position;
            bookId = cursor.getString(mServerBookIdIndex);

            // Rebinding the same book does nothing, and the row keeps the content it already
            // shows.
            if (!bookId.equals(holder.mBookId)) {
                holder.mBookId = bookId;

                // Blanks the cover and price, cancels running fades and hides the row, so the old
                // book stays hidden while the new one loads.
                holder.mCoverView.setImageBitmap(null);
                holder.mPriceView.setText("");
                holder.mRoot.clearAnimation();
                holder.mPriceView.clearAnimation();
                holder.mRoot.setVisibility(View.INVISIBLE);
                holder.mPriceView.setVisibility(View.INVISIBLE);

                // Loads the book off the UI thread and posts results back; the holder lock keeps
                // book checks and view updates consistent.
                new Thread() {
                    public void run() {
                        final Animation fadeIn;
                        try {
                            // Each load gives its own Animation instance for this row.
                            fadeIn = AnimationUtils.loadAnimation(mContext.getApplicationContext(), android.R.anim
                                    .fade_in);
                            // The database lookup runs off the UI thread.
                            final CursorStoreBook book = new CursorStoreBook(mContext, bookId);

                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (holder) {
                                        // The row may have been rebound to another book between
                                        // the load and this post, and only a match may touch the
                                        // views.
                                        if (bookId.equals(holder.mBookId)) {
                                            holder.mTitleView.setText(book.getName());
                                            holder.mDescriptionView.setText(book.getShortDescription());

                                            setMiCategories(book, view);
                                            setRecommendedAge(book, holder.mAge);
                                            showSupportedLanguages(book, holder.mLanguagesGroup);

                                            Picasso.with(mContext)
                                             .load(book.getCoverImageUrl())
                                             .noFade().resize(mContext.getResources()
                                                            .getDimensionPixelSize(R.dimen.store_book_preview_image_width),
                                                     mContext.getResources()
                                                             .getDimensionPixelSize(R.dimen.store_book_preview_image_height))

                                             .into(holder.mCoverView);

                                            holder.mRoot.startAnimation(fadeIn);
                                            holder.mRoot.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            });
                            // Checked before getPrice so that a rebound row skips the billing
                            // lookup, and checked again on the UI thread because rebinding can
                            // happen in between.
                            if (bookId.equals(holder.mBookId)) {
                                final Animation priceFadeIn = AnimationUtils.loadAnimation(mContext
                                        .getApplicationContext(),
                                                                                           android.R.anim.fade_in);
                                final String price = getPrice(book);
                                mContext.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bookId.equals(holder.mBookId)) {
                                            holder.mPriceView.setText(price);
                                            holder.mPriceView.startAnimation(priceFadeIn);
                                            holder.mPriceView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        } catch (UnknownBookIdException e) {
                            // For an unknown id nothing is posted, so the row stays hidden and
                            // blank.
                            Log.e(TAG, "something strange happened", e);
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Row views are looked up once and kept in the tag, so bindView does no findViewById
        // calls.
        View row = mInflater.inflate(LAYOUT, null, false);
        // mBookId starts as null, so the first bindView of a row always loads its book.
        ViewHolder holder = new ViewHolder();

        holder.mTitleView = (TextView) row.findViewById(R.id.storeItemBookTitle);
        holder.mDescriptionView = (TextView) row.findViewById(R.id.storeItemBookDescription);
        holder.mCoverView = (ImageView) row.findViewById(R.id.storeItemBookCoverImageView);
        holder.mAge = (ImageView) row.findViewById(R.id.storeItemBookRecommendedAge);
        holder.mLanguagesGroup = (ViewGroup) row.findViewById(R.id.storeItemBookSupportedLanguages);
        holder.mPriceView = (TextView) row.findViewById(R.id.storeItemBookPrice);
        holder.mRoot = row.findViewById(R.id.store_item_book_root);

        row.setTag(holder);
        return row;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor != null) {
            // Throws IllegalArgumentException when the cursor lacks the column; the index is
            // cached so that bindView does not look it up for each row.
            mServerBookIdIndex = newCursor.getColumnIndexOrThrow("book_server_id");
        } else {
            mServerBookIdIndex = -1;
        }

        return super.swapCursor(newCursor);
    }
}
