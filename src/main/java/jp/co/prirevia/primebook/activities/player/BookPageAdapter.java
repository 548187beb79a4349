package jp.co.prirevia.primebook.activities.player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import fi.harism.curl.CurlPage;
import fi.harism.curl.CurlView;
import fi.harism.curl.CurlView.PageProvider;

import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

/**
 * This CursorAdapter provides mostly Bitmap objects for the BookPlayerActivity.
 */
public class BookPageAdapter extends CursorAdapter implements PageProvider {
	/**
	 * Serves page bitmaps to the CurlView from a cursor of pages; it never builds list views.
	 */
	private static final String TAG = "Curl" + BookPageAdapter.class.getSimpleName();

	// The book currently shown.
	private long mBookId;
	// The curlview to be used in the adaptor.
	private final CurlView mCurlView;
	// The activity to be used in the adaptor.
	private final Activity mActivity;
	// The ContentResolver of the activity.
	private ContentResolver mResolver;
	// Current active page.
	private int mCurrIndex = 0;

	public BookPageAdapter(Activity context, CurlView curlView, Cursor c,
			int flags) {
		super(context, c, flags);
		
		mActivity = context;
		mResolver = context.getContentResolver();
		mCurlView = curlView;
	}
	
	// TODO: Determine whether these two methods need to be synchronized.
	private void updateOnePageMode(CurlPage page, int width, int height, int index) {
		BookPage bookPage = getItem(index);
		Uri bookUri = bookPage.getFrontArtUri(null);
		
		Bitmap illustration = BitmapUtilities.
				loadFileBitmap(mActivity, bookUri, width, height, 0);
		
		page.setTexture(illustration, CurlPage.SIDE_BOTH);
	}
	
	/**
	 * Front and back art are loaded separately; a side whose bitmap fails to load keeps its old
	 * texture.
	 */
	private void updateTwoPageMode(CurlPage page, int width, int height, int index) {
		BookPage bookPage = getItem(index);
		Uri bookUri = bookPage.getFrontArtUri(null);
		Uri backUri = bookPage.getBackArtUri(null);
		
		Bitmap fileBitmapFront = BitmapUtilities.
				loadFileBitmap(mActivity, bookUri, width, height, 0, false);
		
		if (fileBitmapFront != null) {
			page.setTexture(fileBitmapFront, CurlPage.SIDE_FRONT);
		}
		
		Bitmap fileBitmapBack = BitmapUtilities.
				loadFileBitmap(mActivity, backUri, width, height, 0, false);
		
		if (fileBitmapBack != null) {
			page.setTexture(fileBitmapBack, CurlPage.SIDE_BACK);
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Should never be required, as we have no view composition.
		throw new UnsupportedOperationException("bindView not supported in this adapter.");
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	/**
	 * Return a BookPage object with the book id, the page number and the
	 * subtitle text of the page at the given position.
	 */
	@Override
	public BookPage getItem(int position) {
		// Returns null when there is no cursor yet; callers such as updateZeroPage check for this.
		BookPage bookPage = null;
		
		Cursor c = getCursor();
		
		if (c == null)
			bookPage = null;
		else {
			// Set positioning to the beginning of the set, whatever it is
			if (position < 0)
				position = 0;
			
			// Move the cursor to the requested position.
			c.moveToPosition(position);
			long bookId = c.getLong(c.getColumnIndexOrThrow("book_id"));
			int pageNum = c.getInt(c.getColumnIndexOrThrow("page_number"));
			String text = c.getString(c.getColumnIndexOrThrow("subtitle"));
			
			// Records the last position read, whichever caller asked for it.
			mCurrIndex = position;
			
			bookPage = new BookPage(bookId, pageNum, text);
		}
		
		return bookPage;
	}

	@Override
	public int getPageCount() {
		return getCount();
	}

	/**
	 * No views are made; the adapter is used only through getItem and the PageProvider methods.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// A view does not exist in this design.
		throw new UnsupportedOperationException("newView not supported in this adapter.");
	}
	
	@Override
	protected void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void updatePage(CurlPage page, int width, int height, int index) {
		if (mCurlView.getViewMode() == CurlView.SHOW_TWO_PAGES)
			updateTwoPageMode(page, width, height, index);
		else
			updateOnePageMode(page, width, height, index);
	}
	
	/**
	 * Fills the back of page zero with its art, from the bitmap cache first and from file when the
	 * cache misses.
	 */
	@Override
	public void updateZeroPage(CurlPage page, int width, int height) {
		BookPage bookPage = getItem(0);
		
		// Nothing is drawn while the cursor is not loaded.
		if (bookPage != null) {
			Uri uri = bookPage.getZeroArtUri(null);
			Bitmap zeroPageArt = BitmapUtilities.
					loadFileBitmapFromCache(uri);
			
			// If the cache does not contain the zero page art, load it from file.
			if (zeroPageArt == null)
				zeroPageArt = BitmapUtilities.
					loadFileBitmap(mActivity, uri, width, height, 0);
			
			page.setTexture(zeroPageArt, CurlPage.SIDE_BACK);
		}
	}
	
}
