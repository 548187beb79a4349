/*
 * Shows the terms screen as a dialog that neither the back key nor a touch outside can dismiss,
 * leaving its two buttons as the way out. Each button calls the host activity, which must
 * implement TermsDialogListener, and then dismisses the dialog. Once the terms have been accepted,
 * the accept button reads OK and the reject button is hidden, so the screen can be reread without
 * a choice.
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

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;

public class TermsDialog extends DialogFragment {
    public interface TermsDialogListener {
        public void acceptTerms();
        public void rejectTerms();
    }

    private static final String TAG = TermsDialog.class.getSimpleName();

    public static TermsDialog getInstance(Activity parent) {
        return new TermsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Primebook_Dialog);
        dialog.setContentView(R.layout.launcher_screen);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Consumes the first press of the search key so it does not act on the dialog;
                // every other key, and any repeat, is passed on.
                return keyCode == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0;
            }
        });
        Button accept = (Button) dialog.findViewById(R.id.launcher_button);
        Button cancel = (Button) dialog.findViewById(R.id.cancellation_button);
        if (Preferences.areTermsAccepted(getActivity())) {
            accept.setText(getActivity().getString(R.string.ok));
            cancel.setVisibility(View.GONE);
        }

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TermsDialog.TermsDialogListener) getActivity()).acceptTerms();
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TermsDialog.TermsDialogListener) getActivity()).rejectTerms();
                dismiss();
            }
        });
        return dialog;
    }
}
