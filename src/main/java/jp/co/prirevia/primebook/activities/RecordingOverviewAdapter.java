/*
 * Cursor adapter for the recording overview grid: each row of the book's page cursor becomes a
 * tile with two page images and a marker for pages that have recordings. newView inflates a tile
 * and stores a holder with its views in the view tag. bindView reads the tile's language pack and
 * page number, gets the language code from BookModel, and loads bitmaps from provider URIs at the
 * tile's current size.
 */
package jp.co.prirevia.primebook.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

@SuppressWarnings("unused")
class RecordingOverviewAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
    private final Context mContext;
    private final long mBookId;

	public RecordingOverviewAdapter(Context context, Cursor c, int flags, final long bookId) {
		super(context, c, flags);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
		mBookId = bookId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Every view given here was built by newView, which set this holder as its tag.
		final RecordingOverviewHolder holder = (RecordingOverviewHolder) view.getTag();

		final long languagePackId = cursor.getLong(cursor.getColumnIndexOrThrow("language_pack_id"));
		final int pageNumber = cursor.getInt(cursor.getColumnIndexOrThrow("page_number"));
		final String languageCode = BookModel.getLanguageCodeByLanguagePack(context, languagePackId);

		// Page image
		final int leftPageNumber = Math.max(pageNumber-1,0);
		String type = (pageNumber-1<0) ? "art_zero" : "art_back";  
		Uri imageUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, 
								mBookId + "/languages/" + languageCode + "/pages/" + leftPageNumber + "/" + type);
		Bitmap b = BitmapUtilities.loadFileBitmap(context, imageUri, view.getWidth(), view.getHeight(), 0);
		holder.mPageImageLeft.setImageBitmap(b);

		b = BitmapUtilities.loadFileBitmap(context,
                      Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, 
                        		                  mBookId + "/languages/" + languageCode + "/pages/" + pageNumber + "/art_front"),
                        		                  view.getWidth(), view.getHeight(), 0);
		holder.mPageImageRight.setImageBitmap(b);
		
		// recordings available
		int visibility = BookModel.hasAnyRecordingAtPage(mContext, mBookId, pageNumber) ? View.VISIBLE : View.GONE;
		holder.mIsRecordedView.setVisibility(visibility);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mInflater.inflate(R.layout.recording_overview_item, parent, false);
		
        final RecordingOverviewHolder holder = new RecordingOverviewHolder();
        holder.mPageImageLeft = (ImageView) v.findViewById(R.id.thumbnail_left);
        holder.mPageImageRight = (ImageView) v.findViewById(R.id.thumbnail_right);
        holder.mSubtitlePreview = (TextView) v.findViewById(R.id.subtitle_preview);
        holder.mIsRecordedView = v.findViewById(R.id.isrecorded);
        v.setTag(holder);
		
		return v;
	}	

    /**
     * Holds the looked-up child views so that bindView does not call findViewById on every bind.
     */
    static class RecordingOverviewHolder {
        public ImageView mPageImageLeft;
        public ImageView mPageImageRight;
        public TextView  mSubtitlePreview;
        public View      mIsRecordedView;
    }
}
