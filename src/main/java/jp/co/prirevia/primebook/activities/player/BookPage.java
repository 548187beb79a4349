/*
 * Holds one page of a book and builds content URIs for its art and voice under the provider's book
 * table. Each path starts with the book id, and a non-null locale inserts a languages/<locale>
 * segment before the pages part.
 */
package jp.co.prirevia.primebook.activities.player;

import android.content.Context;
import android.net.Uri;

import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;

/**
 * Contains only book page info.
 */
public class BookPage {
	private final String mText;
	private final long mBookId;
	private final int mPageNum;
	
	public BookPage(long bookId, int pageNum, String text) {
		mText = text;
		mBookId = bookId;
		mPageNum = pageNum;
	}
	
	/**
	 * Example: book 7, page 3 and a null locale give 7/pages/3/art_back, appended to
	 * URI_BOOK_TABLE; locale "ja" gives 7/languages/ja/pages/3/art_back.
	 */
	public Uri getBackArtUri(String locale) {
		String path = null;
		if (locale == null) {
			path = mBookId + "/pages/" + mPageNum + "/art_back";
		} else {
			path = mBookId + "/languages/" + locale + "/pages/" + mPageNum + "/art_back";
		}
		return Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, path);
	}
	
	public long getBookId() {
		return mBookId;
	}
	
	public Uri getFrontArtUri(String locale) {
		String path = null;
		if (locale == null) {
			path = mBookId + "/pages/" + mPageNum + "/art_front";
		} else {
			path = mBookId + "/languages/" + locale + "/pages/" + mPageNum + "/art_front";
		}
		return Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, path);
	}
	
	public int getPageNum() {
		return mPageNum;
	}
	
	public String getText() {
		return mText;
	}
	
	/**
	 * A recording path is chosen only when recordingId is non-negative and BookModel reports a
	 * recording for this book and page. A negative id skips that lookup, and the locale then picks
	 * the default or language voice.
	 */
	public Uri getVoiceUri(Context context, String locale, long recordingId) {
		String path = null;
		if (recordingId >= 0 && 
					BookModel.
					hasRecording(context, mBookId, recordingId, mPageNum))
			path = mBookId + "/pages/" + mPageNum + "/recordings/" + recordingId;
		else if (locale == null)
			path = mBookId + "/pages/" + mPageNum + "/voice";
		else
			path = mBookId + "/languages/" + locale + "/pages/" + mPageNum + "/voice";
		
		return Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, path);
	}
	
	public Uri getZeroArtUri(String locale) {
		String path = null;
		
		if (locale == null) {
			path = mBookId + "/pages/" + mPageNum + "/art_zero";
		} else {
			path = mBookId + "/languages/" + locale + "/pages/" + mPageNum + "/art_zero";
		}
		
		return Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, path);
	}
}
