/*
 * Confirmation dialog for deleting a child, showing the child's name in a message built from a
 * string template. OK dismisses the dialog and then asks the host activity, through
 * ChildDelDialogListener, to delete the child. Cancel only dismisses. The child id travels in the
 * fragment arguments.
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
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;

public class ChildDelDialog extends DialogFragment {

	private static final String TAG = ChildDelDialog.class.getSimpleName();
	private static final String TAG_CHILD_ID = "child_id";
	
	public static ChildDelDialog getInstance(Activity activity, long id) {
		Bundle args = new Bundle();
		args.putLong(TAG_CHILD_ID, id);
		ChildDelDialog frag = new ChildDelDialog();
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.PrimeDialog);
		dialog.setContentView(R.layout.dialog_child_delete);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes only the first press of the search key; other keys are handled
				// normally.
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		TextView message = (TextView) dialog.findViewById(R.id.message);
		Button ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		Button cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		// Reads 0 if the argument is missing.
		final long childId = getArguments().getLong(TAG_CHILD_ID);
		String name = ChildModel.getName(getActivity(), childId);
		String template = getActivity().getString(R.string.delete_child_template);
		// The child's name is substituted into the template's format specifier.
		String msg = String.format(template, name);
		message.setText(msg);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is fetched before dismiss; deleteChild then receives this dialog
				// and the id.
				ChildDelDialogListener listener = (ChildDelDialogListener) getActivity();
				ChildDelDialog.this.dismiss();
				listener.deleteChild(ChildDelDialog.this, childId);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = ChildDelDialog.this.getActivity();
				ChildDelDialog.this.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Implemented by the host activity to perform the deletion.
	 */
	public interface ChildDelDialogListener {
		public void deleteChild(ChildDelDialog dialog, long id);
	}
}
