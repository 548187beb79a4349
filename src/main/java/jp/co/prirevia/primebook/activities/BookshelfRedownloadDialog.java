/*
 * Confirmation dialog that retries a book download. On OK it calls markBookAsFailed with false for
 * the book, notifies content observers so the bookshelf and the book history reload, then starts
 * the refresh service and closes. The book id travels in the fragment arguments set by
 * getInstance.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.service.PrimebookRefreshIntent;

public class BookshelfRedownloadDialog extends DialogFragment {

	private static final String TAG = BookshelfRedownloadDialog.class.getSimpleName();
	
	private static final String TAG_ID = "id";
	
	public static BookshelfRedownloadDialog getInstance(long bookId) {
		Bundle args = new Bundle();
		args.putLong(TAG_ID, bookId);
		BookshelfRedownloadDialog frag = new BookshelfRedownloadDialog();
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Sends two change notifications: first on URI_CHILD with "<current child id>/books" appended
	 * (child 7 gives URI_CHILD/7/books), then on the book table URI. Observers registered on
	 * either URI will re-query.
	 */
	final void notifyBookshelf() {
		
		// Notify change 
		Uri notifyUri = Uri.withAppendedPath(PrimebookProvider.URI_CHILD, 
							Preferences.getCurrentChildId(getActivity()) + "/books");
		new StringBuilder("Notify the bookshelf to reload the book " +
				"with the following url: ").append(notifyUri);
		getActivity().getContentResolver().notifyChange(notifyUri, null);
		
		new StringBuilder("Notify the book history to reload the book " +
				"with the following url: ").append(PrimebookProvider.URI_BOOK_TABLE);
		getActivity().getContentResolver().notifyChange(PrimebookProvider.URI_BOOK_TABLE, null);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// -1 if the argument is missing.
		final long bookId = getArguments().getLong(TAG_ID, -1);
		final Dialog dialog = new Dialog(getActivity(), R.style.PrimeDialog);
		dialog.setContentView(R.layout.dialog_bookshelf_redownload);
		final Button ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		final Button cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The book state is written before notifying, so observers re-query data that
				// already holds the change; the service starts last.
				BookModel.markBookAsFailed(getActivity(), bookId, false);
				BookshelfRedownloadDialog.this.notifyBookshelf();
				Intent i = new PrimebookRefreshIntent();
				getActivity().startService(i);
				dismiss();
			}
			
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return dialog;
	}
}
