/*
 * Turns each book row of a cursor into a bookshelf tile showing a cover, a download-failed marker
 * and a recording marker. newView inflates the tile and attaches a BookshelfViewHolder as its tag,
 * and bindView reads that tag back. bindView must therefore only receive views that newView
 * created. The constructor sizes thumbnails from dimension resources and decodes a default cover
 * once.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

/**
 * Cursor adapter for the books shown on the bookshelf.
 */
class BookshelfAdapter extends CursorAdapter {
  
	private static final String TAG = BookshelfAdapter.class.getSimpleName();
	
	// Default cover image bitmap.
	private Bitmap defaultCover = null;
	
	// Maximum height of cover image.
	private int maxHeight = 100;
	
	// Maximum width of cover image.
	private int maxWidth = 140;

	private LayoutInflater mInflater;
	
	private ContentResolver mResolver;
	
	private final Activity mActivity;

	public BookshelfAdapter(Activity context, Cursor c, int flags) {
		super(context, c, flags);
		mActivity = context;
		mInflater = LayoutInflater.from(mActivity);
		mResolver = context.getContentResolver();
		// The 140 and 100 field defaults are overwritten here, so the dimension resources decide
		// the thumbnail bounds.
		maxWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.bookshelf_thumbnail_width);
		maxHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.bookshelf_thumbnail_height);
		defaultCover = BitmapUtilities.loadResourceBitmap(mActivity, maxWidth, maxHeight, 
				R.drawable.default_cover_thumbnail);
	}

	@Override
	public void bindView(View itemView, Context context, Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column,
		// so the query must project state, _id and cover_image_url.
		int stat = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
		// The cast relies on newView having set a BookshelfViewHolder as the tag.
		BookshelfViewHolder viewHolder = (BookshelfViewHolder) itemView.getTag();
		// State 4: downloading, state 3: download failed
		viewHolder.downloading = (stat == BookWithStateColumns.STATE_DOWNLOADING);
		viewHolder.downloadFailed = (stat == BookWithStateColumns.STATE_DOWNLOAD_FAILED);
		// The failed marker is set to GONE as well as VISIBLE, so a recycled tile never keeps the
		// previous book's marker.
		int failedVisibility = viewHolder.downloadFailed ? View.VISIBLE : View.GONE;
		viewHolder.downloadFailedView.setVisibility(failedVisibility);
		viewHolder.bookId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		// Each bind resets the progress bar and the invalid flag, so a recycled row starts from
		// the same state whatever it showed before.
		viewHolder.downloadProgressBar.setVisibility(View.GONE);
		viewHolder.invalid = true;
		// Clearing the image first keeps the previous book's cover from showing while the new one
		// loads.
		viewHolder.imgView.setImageDrawable(null);
		String coverImgUrl = cursor.getString(
				cursor.getColumnIndexOrThrow("cover_image_url"));
		// mContext is the context CursorAdapter keeps; noFade shows the loaded cover at once
		// instead of fading it in.
		Picasso.with(mContext)
			.load(coverImgUrl)
			.noFade()
			.into(viewHolder.imgView);
		// Evaluated on every bind with this row's book id.
		int recordingVisibility = BookModel.hasAnyRecordingAtPage(mActivity, viewHolder.bookId)
					  ? View.VISIBLE : View.GONE;
		viewHolder.recordingView.setVisibility(recordingVisibility);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View itemView = mInflater.inflate(R.layout.listitem_bookshelf, parent, false);
		BookshelfViewHolder viewHolder = new BookshelfViewHolder();
		viewHolder.imgView = (ImageView) itemView.findViewById(R.id.cover_image);
		viewHolder.downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.download_progress);
		viewHolder.downloadFailedView = itemView.findViewById(R.id.download_failed);
		viewHolder.progressStatusTextView = null;
		viewHolder.recordingView = itemView.findViewById(R.id.recording);
		itemView.setTag(viewHolder);
		return itemView;
	}

	/**
	 * Per-tile holder stored as the view's tag; the book id, invalid flag and progress bar it uses
	 * come from the base holder type.
	 */
	public static class BookshelfViewHolder extends StatusUpdateTask.BookStatusHolder {
		public boolean downloading;
		public boolean downloadFailed;
		public boolean broken;
		public ImageView imgView;
		public View downloadFailedView;
		public View recordingView;
	}
}
