/*
 * Shows a message dialog with an optional OK button and an optional Cancel button. The text and
 * both labels travel in the arguments, and a missing label hides its button. Each button dismisses
 * the dialog, then reports to the hosting activity, which must implement MsgDialogListener. The
 * boolean factory fills in the system OK and Cancel strings.
 */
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

public class MsgDialog extends DialogFragment {
	@SuppressWarnings("unused")
	private static final String TAG = MsgDialog.class.getSimpleName();

	/**
	 * Argument keys; a key is present only when its value was non-null.
	 */
	private static final String TAG_TEXT = "text";
	private static final String TAG_OK = "ok_button";
	private static final String TAG_CANCEL = "cancel_button";

	public interface MsgDialogListener {
		public void acceptMsg(MsgDialog msg_dialog);
		public void cancelMsg(MsgDialog msg_dialog);
	}

	/**
	 * Null values are left out of the bundle, so getString returns null later and the matching
	 * button is hidden.
	 */
	public static MsgDialog getInstance(Activity activity, String text, String okLabel, String cancelLabel) {
		Bundle bundle = new Bundle();
		if (text != null) {
			bundle.putString(TAG_TEXT, text);
		}
		if (okLabel != null) {
			bundle.putString(TAG_OK, okLabel);
		}
		if (cancelLabel != null) {
			bundle.putString(TAG_CANCEL, cancelLabel);
		}
		MsgDialog dialog = new MsgDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * For example, (true, false) gives a dialog with only the system OK label.
	 */
	public static MsgDialog getInstance(Activity activity, String text, boolean is_show_ok, boolean is_show_cancel) {
		return getInstance(activity, text,
				is_show_ok ? activity.getString(android.R.string.ok) : null,
						is_show_cancel ? activity.getString(android.R.string.cancel) : null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
		dialog.setContentView(R.layout.dialog_msg2);
		// Cancelling is off, so the shown buttons are the user's only way out. With both labels
		// null, neither button shows and only code can dismiss the dialog.
		dialog.setCancelable(false);
		// Swallow the search key so it cannot dismiss the dialog
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		TextView text = (TextView) dialog.findViewById(R.id.text);
		Button ok = (Button) dialog.findViewById(R.id.ok_button);
		Button cancel_button = ((Button) dialog.findViewById(R.id.cancel_button));

		String msg_text = getArguments().getString(TAG_TEXT);
		String okLabel = getArguments().getString(TAG_OK);
		String cancelLabel = getArguments().getString(TAG_CANCEL);

		text.setText(msg_text);

		if (okLabel != null) {
			ok.setText(okLabel);
			ok.setVisibility(View.VISIBLE);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast fails with ClassCastException if the host does not implement
					// MsgDialogListener. dismiss runs before the callback, so the dialog is
					// already closing when the host reacts.
					MsgDialogListener listener = (MsgDialogListener) getActivity();
					dismiss();
					listener.acceptMsg(MsgDialog.this);
				}
			});
		}
		else {
			// GONE, unlike INVISIBLE, also frees the button's space in the layout.
			ok.setVisibility(View.GONE);
		}

		if (cancelLabel != null) {
			cancel_button.setText(cancelLabel);
			cancel_button.setVisibility(View.VISIBLE);
			cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cancel path follows the same order as OK: cast the host, dismiss, then
					// report.
					MsgDialogListener listener = (MsgDialogListener) getActivity();
					dismiss();
					listener.cancelMsg(MsgDialog.this);
				}
			});
		}
		else {
			cancel_button.setVisibility(View.GONE);
		}

		return dialog;
	}
}
