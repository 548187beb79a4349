/*
 * Shows one picture, read from a file path, in a dialog that cannot be cancelled. It closes only
 * through its close button. The path travels in the fragment arguments, so a recreated dialog
 * still finds it. The decoded image is shown as a copy with rounded corners.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

public class MiGraphDialog extends DialogFragment {
	@SuppressWarnings("unused")
	private static final String TAG = MiGraphDialog.class.getSimpleName();

	private static final String TAG_PATH = "tag_path";

	/**
	 * The path goes into the arguments bundle rather than a field, so it survives the fragment
	 * being recreated.
	 */
	public static MiGraphDialog getInstance(Activity activity, String path) {
		Bundle args = new Bundle();
		args.putString(TAG_PATH, path);
		MiGraphDialog dialog = new MiGraphDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
		dialog.setContentView(R.layout.dialog_picture);
		// With cancelling off, Back and touches outside the dialog leave it open.
		dialog.setCancelable(false);
		// Swallow the search key so it cannot dismiss the dialog
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first search key event is consumed; repeated events return false and go
				// on to normal handling.
				if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		Button button_close = (Button) dialog.findViewById(R.id.button_close);
		String file_path = getArguments().getString(TAG_PATH);

		// With a null path the image view keeps whatever its layout sets.
		if (file_path != null) {
			Bitmap bitmap = BitmapFactory.decodeFile(new File(file_path).getAbsolutePath());
			// A file that is gone or is no picture leaves the picture empty.
			if (bitmap != null) {
				// The view shows the rounded copy, made with radius 4, and the decoded original is
				// recycled after that.
				Bitmap bitmap_round = BitmapUtilities.createRoundedBitmap(bitmap, 4);
				ImageView image_drawer = (ImageView) dialog.findViewById(R.id.image_drawer);
				image_drawer.setImageBitmap(bitmap_round);
				bitmap.recycle();
			}
		}

		button_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return dialog;
	}

}
