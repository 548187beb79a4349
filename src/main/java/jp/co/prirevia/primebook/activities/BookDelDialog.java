package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.prirevia.primebook.R;

/**
 * Dialog which asks to confirm the deletion of a book.
 * 
 */
public class BookDelDialog extends DialogFragment {
	
	private static final String TAG = BookDelDialog.class.getSimpleName();
	private static final String TAG_BOOK_ID = "book_id";
	
	/**
	 * Factory method to generate a dialog.
	 * 
	 * @param activity
	 *            The parent activity.
	 * @param bookId
	 *            The id of the book to delete.
	 * @return The {@link BookDelDialog} dialog.
	 */
	public static BookDelDialog getInstance(Activity activity, long bookId) {
		// The book id is kept in the arguments so it survives the fragment being recreated.
		Bundle args = new Bundle();
		args.putLong(TAG_BOOK_ID, bookId);
		
		BookDelDialog f = new BookDelDialog();
		f.setArguments(args);
		return f;
	}
	
	public interface BookDelDialogListener {
		void deleteBook(BookDelDialog dialog, long bookId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.unlocktheme);
		dialog.setContentView(R.layout.book_delete_dialog);
		// The dialog cannot be dismissed with back or outside touches, only with its buttons; the
		// fragment's flag is the one it gives its dialog.
		setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Consumes the first press of the search key so it does not reach the dialog's
				// default handling.
				return (keyCode == KeyEvent.KEYCODE_SEARCH &&
						event.getRepeatCount() == 0);
			}
		});
		
		final TextView title = (TextView) dialog.findViewById(R.id.unlocktitle);
		final Button deleteButton = (Button) dialog.findViewById(R.id.bookdeletebutton);
		final Button cancelButton = (Button) dialog.findViewById(R.id.bookdeletecancel);
		final long bookId = getArguments().getLong(TAG_BOOK_ID);
		
		title.setText(getActivity().getString(R.string.please_confirm));
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The hosting activity must implement BookDelDialogListener, or this cast throws
				// ClassCastException.
				BookDelDialogListener activity = (BookDelDialogListener)
						getActivity();
				
				// The dialog is dismissed before the listener runs, so the deletion happens with
				// the dialog already closed.
				dismiss();
				activity.deleteBook(BookDelDialog.this, bookId);
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity();
				
				dismiss();
				
			}
		});


		return dialog;
	}

}
