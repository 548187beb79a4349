/*
 * Dialog for entering a child's name, birthday and gender, prefilled from the arguments that
 * getInstance packs. OK checks the name is not empty, then passes the id (or -1), name, date and
 * gender to the host activity. The host must implement ChildAddDialogListener, because each button
 * and the cancel path cast getActivity() to it. Cancel and a back-key cancel both report
 * onDialogNegativeClick.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.co.prirevia.primebook.R;

public class ChildAddDialog extends DialogFragment {

	private static final String TAG = ChildAddDialog.class.getSimpleName();
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";
	private static final String TAG_YEAR = "year";
	private static final String TAG_MONTH = "month";
	private static final String TAG_DAY = "day";
	private static final String TAG_GENDER = "gender";
	
	public static ChildAddDialog getInstance(Activity activity, long id,
			String name, GregorianCalendar date, boolean isFemale) {
		Bundle args = new Bundle();
		// Negative ids are not stored, so onClick's read returns its -1 default for them.
		if (id >= 0) {
			args.putLong(TAG_ID, id);
		}
		
		if (name != null) {
			args.putString(TAG_NAME, name);
		}
		
		// Gender is always stored; true selects the female radio button.
		args.putBoolean(TAG_GENDER, isFemale);
		
		// Month is stored zero-based as Calendar gives it. With no date the keys stay absent,
		// their reads give -1, and the picker keeps its own default date.
		if (date != null) {
			args.putInt(TAG_YEAR, date.get(Calendar.YEAR));
			args.putInt(TAG_MONTH, date.get(Calendar.MONTH));
			args.putInt(TAG_DAY, date.get(Calendar.DAY_OF_MONTH));
		}
		
		ChildAddDialog frag = new ChildAddDialog();
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.PrimeDialog);
		dialog.setContentView(R.layout.dialog_child_add);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consumes only the first press of the search key; every other key goes to the
				// dialog's normal handling.
				return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
			}
		});
		final Button ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
		final Button cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
		final EditText nameEdit = (EditText) dialog.findViewById(R.id.name);
		final DatePicker dateEdit = (DatePicker) dialog.findViewById(R.id.date);
		final RadioGroup genderGroup = (RadioGroup) dialog.findViewById(R.id.radio_gender);
		
		String name = getArguments().getString(TAG_NAME);
		int year = getArguments().getInt(TAG_YEAR, -1);
		int month = getArguments().getInt(TAG_MONTH, -1);
		int day = getArguments().getInt(TAG_DAY, -1);
		boolean gender = getArguments().getBoolean(TAG_GENDER);
		if (name != null) {
			nameEdit.setText(name);
		}
		
		// Month is zero-based
		if (year > 0 && month >= 0 && day > 0) {
			// All three parts must be present: a year or day of -1 fails the check and leaves the
			// picker unchanged.
			dateEdit.updateDate(year, month, day);
		}
		
		genderGroup.check(gender ? R.id.radio_gender_female : R.id.radio_gender_male);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameEdit.getText().toString();
				// An empty name shows a toast and returns before dismiss, so the dialog stays open
				// for correction.
				if (name == null || name.equals("")) {
					Toast.makeText(getActivity(), getString(R.string.toast_invalid_name), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				long id = getArguments().getLong(TAG_ID, -1);
				// DatePicker and GregorianCalendar both use zero-based months, so the month passes
				// through unchanged.
				GregorianCalendar date = new GregorianCalendar(
						dateEdit.getYear(), dateEdit.getMonth(), dateEdit.getDayOfMonth());
				boolean isFemale = genderGroup.getCheckedRadioButtonId() == R.id.radio_gender_female;
				// Throws ClassCastException if the host activity does not implement the listener.
				ChildAddDialogListener listener = (ChildAddDialogListener) getActivity();
				// The listener runs before dismiss, while the dialog is still attached.
				listener.onDialogPositiveClick(ChildAddDialog.this, id, name, date, isFemale);
				dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChildAddDialogListener listener = (ChildAddDialogListener) getActivity();
				listener.onDialogNegativeClick(ChildAddDialog.this);
				dismiss();
			}
		});
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel by the back key tells the listener as the Cancel button does.
		((ChildAddDialogListener) getActivity()).onDialogNegativeClick(this);
	}

	/**
	 * Callbacks the host activity implements to receive the result of the dialog.
	 */
	public interface ChildAddDialogListener {
		public void onDialogPositiveClick(
				DialogFragment dialog, long id, String name, 
				GregorianCalendar date, boolean isFemale);
		public void onDialogNegativeClick(DialogFragment dialog);
	}
}
