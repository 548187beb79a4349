package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.database.books.BookWithStateColumns;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

/**
 * Cursor adapter for a title list view.
 * 
 * Inflates a custom layout with ImageView for the cover image and a TextView
 * for the title text.
 * 
 */
class BookHistoryAdapter extends CursorAdapter {
	/** Class logging tag. */
	private static final String TAG = BookHistoryAdapter.class.getSimpleName();

	/** Default cover bitmap. */
	private Bitmap defaultCover = null;

	/** Height of loaded bitmaps in pixels. */
	private int maxHeight = 100;

	/** Width of loaded bitmaps in pixels. */
	private int maxWidth = 140;
	
	/** The layout inflater to use for item views. */
	private LayoutInflater mInflater;
	
	private final Activity mActivity;
	
	/**
	 * bookId, invalid and the progress views come from the base holder that StatusUpdateTask uses.
	 */
	static public class BookHistoryViewHolder
			extends StatusUpdateTask.BookStatusHolder {
		public boolean broken;
		public boolean downloading;
		public ImageView imgView;
		public TextView historyTitleView;
	}

	/**
	 * Default constructor.
	 */
	public BookHistoryAdapter(Activity activity, Cursor c, int flags) {
		super(activity, c, flags);
		mActivity = activity;
		
		mInflater = LayoutInflater.from(mActivity);
		
		// These dimensions replace the 140 by 100 field defaults. The default cover is loaded at
		// these sizes.
		maxWidth = activity.getResources().
				getDimensionPixelSize(R.dimen.book_thumb_width);
		maxHeight = activity.getResources().
				getDimensionPixelSize(R.dimen.book_thumb_height);
		defaultCover = BitmapUtilities.loadResourceBitmap(mActivity,
				maxWidth, maxHeight, R.drawable.noimage);
	}

	/**
	 * Binds a view with data from the backing cursor.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		
		final BookHistoryViewHolder holder =
				(BookHistoryViewHolder) view.getTag();
		
		// A state value of 4 or lower is treated as still downloading.
		holder.downloading = (cursor.getInt(
				cursor.getColumnIndexOrThrow("state")) <= BookWithStateColumns.STATE_DOWNLOADING);
		holder.bookId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		// The image is cleared because item views are reused, which stops a previous row's cover
		// from showing.
		holder.imgView.setImageDrawable(null);

		holder.downloadProgressBar.setVisibility(View.GONE);
		// Marks the holder as needing a fresh status update; the progress bar stays hidden until
		// then.
		holder.invalid = true;

		// Set book cover image
		String coverURL = cursor.getString(cursor.getColumnIndexOrThrow("cover_image_url"));
		Picasso.with(mContext).load(coverURL).noFade().into(holder.imgView);
		BookModel.setTitleName(mActivity, holder.historyTitleView, holder.bookId);
	}

	/**
	 * Creates a new view to populate from a cursor row.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View v = mInflater.inflate(R.layout.book_history_item, parent, false);
		
		BookHistoryViewHolder holder = new BookHistoryViewHolder();
		
		holder.imgView = (ImageView) v.findViewById(R.id.historycover);
		holder.historyTitleView =  (TextView) v.findViewById(R.id.histortybooktitle);
		holder.downloadProgressBar = (ProgressBar) v.findViewById(R.id.progressbar);
		holder.progressStatusTextView = (TextView) v.findViewById(R.id.currentDownload);
		
		// The holder stored here is what bindView reads back through getTag.
		v.setTag(holder);

		return v;
	}
}
