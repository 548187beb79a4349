/*
 * Dialog that asks one question and offers its answers as radio buttons built from a map of option
 * ids to labels. Continue reports the question id and the chosen option id to the host activity,
 * but does not dismiss the dialog itself. The host becomes the listener only in getInstance, so
 * instances must come from there for Continue to reach it. Skip hides every child of the frame and
 * clears its background, leaving the screen behind visible. Tapping the frame, or pressing any key
 * except a first press of search, brings them back.
 */
package jp.co.prirevia.primebook.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.R;

/**
 * Displays dialog in Multiple Choice state with
 * various options to choose
 */
@SuppressLint("ValidFragment")
public class BookPlayerMiDialog extends DialogFragment {

    static final String TAG = BookPlayerMiDialog.class.getSimpleName();
    
    /**
     * Text view showing the question.
     */
    private TextView mQuestionView = null;
    
    /**
     * Radio group of answer options.
     */
    RadioGroup mOptionsGroup = null;

    private String mQuestionText = "NO QUESTION";

    /**
     * Keys are option ids, which end up as button tags; values are the button labels.
     */
    private HashMap<Long, String> mOptions = null;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated to
     * the activity and potentially other fragments contained in that activity.
     * */
    public interface BookPlayerMiDialogListener {

        public void onDialogOptionSelected(final long questionId, final long optionId);

    }

    /**
     * Sent back unchanged with every selection so the host can tell which question was answered.
     */
    final long mQuestionId;

    // Use this instance of the interface to deliver action events
    BookPlayerMiDialogListener mListener;
    
    public BookPlayerMiDialog(final long questionId, final String questionText, final HashMap<Long, String> options) {
        mQuestionId = questionId;
        mQuestionText = questionText;
        mOptions = options;
    }

    /**
     * Casts the host to the listener up front, so a host that does not implement it fails here
     * with a readable message instead of on the first Continue tap.
     */
    public static BookPlayerMiDialog getInstance(Activity activity, final long questionId, final String questionText, final HashMap<Long, String> options) {
        final BookPlayerMiDialog dialog = new BookPlayerMiDialog(questionId, questionText, options);
        try {
            dialog.mListener = (BookPlayerMiDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement BookPlayerMiDialogListener");
        }
        
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // A plain Dialog with a translucent no-title theme and a custom layout, rather than an
        // AlertDialog.
        Dialog dialog = new Dialog(getActivity(),
                R.style.AppBaseTheme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.component_book_pause_quest);
        final Button skipBtn = (Button) dialog.findViewById(R.id.dialog_skip);
        final Button continueBtn = (Button) dialog.findViewById(R.id.dialog_continue);
        final ViewGroup frameView = (ViewGroup) dialog.findViewById(R.id.dialog_frame);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Skip hides the question and the buttons together; the dialog itself stays open
                // and still receives touches and keys.
                frameView.setBackgroundResource(android.R.color.transparent);
                for (int i = 0; i < frameView.getChildCount(); i++) {
                    frameView.getChildAt(i).setVisibility(View.GONE);
                }
            }
        });                
        frameView.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                // Any tap on the frame undoes Skip, restoring the translucent background and every
                // child.
                frameView.setBackgroundResource(R.color.bg_translucent);
                for (int i = 0; i < frameView.getChildCount(); i++) {
                    frameView.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        });

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            public boolean onKey(final DialogInterface dialogInterface, final int keyCode,
                    final KeyEvent event) {
                // mask the search key
                if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    //for all other keys, simply show the dialog frame
                    frameView.setBackgroundResource(R.color.bg_translucent);
                    for (int i = 0; i < frameView.getChildCount(); i++) {
                        frameView.getChildAt(i).setVisibility(View.VISIBLE);
                    }
                    // Returning false lets the key keep its normal handling, so Back still cancels
                    // the dialog after the frame is shown again.
                    return false;
                }
            }
        });
        this.mQuestionView =
                ((TextView) dialog.findViewById(R.id.pause_quest_question));
        // The question and options views are both optional; if either is missing from the layout,
        // it is skipped.
        if (mQuestionView != null) {
            mQuestionView.setText(mQuestionText);
        }
        this.mOptionsGroup = (RadioGroup) dialog
                .findViewById(R.id.pause_quest_options);
        if (mOptionsGroup != null) {

            mOptionsGroup
                    .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        public void onCheckedChanged(RadioGroup group,
                                int checkedId) {
                        }

                    });

            // HashMap iteration order is unspecified, so the buttons may not appear in the order
            // the options were put into the map.
            for (Map.Entry<Long, String> option : mOptions.entrySet()) {
                final long optionId = option.getKey();
                String label = option.getValue();

                RadioButton rb = new RadioButton(getActivity());
                                
                rb.setTextAppearance(getActivity(), R.style.MiDialogOptionLable);
                rb.setButtonDrawable(R.drawable.check_book);

                // Doubles only the left padding, for example 12 px becomes 24 px; the other sides
                // keep their defaults.
                rb.setPadding(rb.getPaddingLeft()*2, rb.getPaddingTop(), rb.getPaddingRight(), rb.getPaddingBottom());

                rb.setText(label);
                // RadioGroup gives each added button its own view id; the tag carries the option
                // id that Continue reports.
                rb.setTag(optionId);

                mOptionsGroup.addView(rb);

            }
        }

        continueBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                
                // Returns -1 when no button is checked.
                final int checkedId = mOptionsGroup.getCheckedRadioButtonId();
                if (checkedId < 0) {
                    // With nothing chosen, the listener still fires, with -1 as the option id.
                    mListener.onDialogOptionSelected(mQuestionId, checkedId);
                } else {
                    // Maps the checked view back to its option id through the tag set when the
                    // buttons were built.
                    Long optionId = (Long) mOptionsGroup
                            .findViewById(checkedId).getTag();
                    // Send the positive button event back to the host
                    // activity
                    mListener.onDialogOptionSelected(mQuestionId, optionId);
                }
            }
        });

        return dialog;
    }

}
