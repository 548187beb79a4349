/*
 * Confirmation dialog for a broken book that sends the user to the store to get it again.
 * getInstance puts the book id in the fragment arguments, so the id survives re-creation of the
 * fragment.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;

public class BookshelfBrokenRedownloadDialog extends DialogFragment {

	private static final String TAG = BookshelfBrokenRedownloadDialog.class.getSimpleName();
	private static final String TAG_ID = "id";
	
	public static BookshelfBrokenRedownloadDialog getInstance(long bookId) {
		Bundle args = new Bundle();
		args.putLong(TAG_ID, bookId);
		BookshelfBrokenRedownloadDialog frag = new BookshelfBrokenRedownloadDialog();
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Falls back to -1 if the argument is missing.
		final long bookId = getArguments().getLong(TAG_ID, -1);
		final Dialog dialog = new Dialog(getActivity(), R.style.PrimeDialog);
		dialog.setContentView(R.layout.dialog_bookshelf_broken_redownload);
		final Button ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		final Button cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Converts the local row id into the external id that StoreActivity reads from the
				// extra_book_id extra.
				String externalBookId = BookModel.getExternalBookId(getActivity(), bookId);
				Intent i = new Intent(getActivity(), StoreActivity.class);
				i.putExtra("extra_book_id", externalBookId);
				startActivity(i);
				// Dismisses only after the store is started; Cancel just dismisses.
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
