package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;

/**
 * Asks whether to enter child mode, or becomes a single-button notice when that mode is
 * unavailable.
 */
public class ChildModeDialog extends DialogFragment {
    private static final String TAG           = ChildModeDialog.class.getSimpleName();
    
    public static ChildModeDialog getInstance(Activity activity) {
        return new ChildModeDialog();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.child_mode_dialog_frame);
        // The dialog cannot be cancelled, so the user can only leave through one of the buttons;
        // the fragment's flag is the one it gives its dialog.
        setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first press of the search key is consumed so that it cannot act on the
                // dialog; repeats and other keys get default handling.
                switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    if (event.getRepeatCount() == 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        
        final ImageView imageView = (ImageView) dialog.findViewById(R.id.image);        
        final TextView messageView = (TextView) dialog.findViewById(R.id.message);        
        final Button positiveButton = ((Button) dialog.findViewById(R.id.btn_positive));
        final Button negativeButton = ((Button) dialog.findViewById(R.id.btn_negative));
        
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The host must implement ChildModeDialogListener, or this cast throws a
                // ClassCastException.
                final ChildModeDialogListener hostActivity = (ChildModeDialogListener) getActivity();
                hostActivity.onChildModeDialogPositiveClick(ChildModeDialog.this);
                
                ChildModeDialog.this.dismiss();
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final ChildModeDialogListener hostActivity = (ChildModeDialogListener) getActivity();
                hostActivity.onChildModeDialogNegativeClick(ChildModeDialog.this);

                ChildModeDialog.this.dismiss();
            }
        });
        
        // Reduce the dialog to a notice when no child is selected or the child has no books
        if (Preferences.getCurrentChildId(getActivity()) < 0) {
            imageView.setVisibility(View.GONE);
            messageView.setText(getActivity().getString(R.string.ui_msg_not_yet_select_child));
            positiveButton.setVisibility(View.GONE);
            // The negative button is relabelled OK, and it stays as the only way to close the
            // notice.
            negativeButton.setText(getActivity().getString(android.R.string.ok));
        } else if (ChildModel.getBookCount(getActivity(), Preferences.getCurrentChildId(getActivity())) <= 0) {
            imageView.setVisibility(View.GONE);
            messageView.setText(getActivity().getString(R.string.ui_msg_no_book_in_screen));
            positiveButton.setVisibility(View.GONE);
            negativeButton.setText(getActivity().getString(android.R.string.ok));
        }
        
        return dialog;
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ChildModeDialogListener {
        // Return result for positive
        public void onChildModeDialogPositiveClick(DialogFragment dialog);

        // Return result for negative
        public void onChildModeDialogNegativeClick(DialogFragment dialog);
    }
}
