/*
 * Lists questionnaire questions, each with four radio-button choices, and stores the user's answer
 * per question through EnvTestModel, keyed by the question's index. Question and choice texts come
 * from five string arrays read once in the constructor. getView binds a row's texts and restores
 * its saved answer, while the radio group's listener turns a checked button into a score and saves
 * or deletes it. Scores run from 3 for the first choice down to 0 for the fourth.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.model.EnvTestModel;

class EnvTestAdapter extends BaseAdapter {
    /**
     * Kept for its layout inflater and as the context handed to EnvTestModel.
     */
    final Activity mContext;
    
    /**
     * Indexed by row position; each choice array needs at least as many entries as there are
     * questions, or binding a row throws.
     */
    private final String[] mQuestions;
    private final String[] mChoice1;
    private final String[] mChoice2;
    private final String[] mChoice3;
    private final String[] mChoice4;

    
    /**
     * Caches one row's views; mPosition is the question the row currently shows and changes when
     * the row is recycled.
     */
    static final class ViewHolder {
        TextView mQuestionNumber;
        TextView mQuestionView;
        RadioGroup mRadioGroup;
        RadioButton mChoice1Button;
        RadioButton mChoice2Button;
        RadioButton mChoice3Button;
        RadioButton mChoice4Button;
        int mPosition;
    }
    
    // Convert selected RadioButton id into selected score
    final int getScoreIdBySelectedId(final int selectedId) {
    	final int scoreId;
    	
    	// Any id other than the four choice buttons, including the -1 a RadioGroup reports after
    	// clearCheck, gives -1.
    	switch (selectedId) {
    	case R.id.choice_1_button:
    		scoreId = 3;
    		break;
    	case R.id.choice_2_button:
    		scoreId = 2;
    		break;
    	case R.id.choice_3_button:
    		scoreId = 1;
    		break;
    	case R.id.choice_4_button:
    		scoreId = 0;
    		break;
    	default:
    		scoreId = -1;
    		break;
    	}
    	return scoreId;
    }

    // Convert selected RadioButton score into RadioButton id
    private int getSelectedIdByScore(final int score) {
    	final int selectedId;
    	
    	// Inverse of getScoreIdBySelectedId: score 2 gives the second button, and a score outside
    	// 0 to 3 gives -1, which getView treats as no answer.
    	switch (score) {
    	case 0:
    		selectedId = R.id.choice_4_button;
    		break;
    	case 1:
    		selectedId = R.id.choice_3_button;
    		break;
    	case 2:
    		selectedId = R.id.choice_2_button;
    		break;
    	case 3:
    		selectedId = R.id.choice_1_button;
    		break;
    	default:
    		selectedId = -1;
    		break;
    	}
    	return selectedId;        
    }
    
    public EnvTestAdapter(Activity context) {
        mQuestions = context.getResources().getStringArray(R.array.question_array);
        mChoice1 = context.getResources().getStringArray(R.array.questiona_choice);
        mChoice2 = context.getResources().getStringArray(R.array.questionb_choice);
        mChoice3 = context.getResources().getStringArray(R.array.questionc_choice);
        mChoice4 = context.getResources().getStringArray(R.array.questiond_choice);
    	mContext = context;
    }
    
    @Override
    public int getCount() {
        return mQuestions.length;
    }

    @Override
    public Object getItem(int position) {
        return mQuestions[position];
    }

    @Override
    public long getItemId(int position) {
        // Equal question texts share an id, since the id is the text's hash.
        return mQuestions[position].hashCode();
    }

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The listener is attached only here, when a row is first inflated; recycled rows keep
            // it.
            convertView = mContext.getLayoutInflater().inflate(R.layout.env_test_item, null);
            final ViewHolder holder = new ViewHolder();
            
            holder.mQuestionView = (TextView) convertView.findViewById(R.id.question);
            holder.mQuestionNumber = (TextView) convertView.findViewById(R.id.question_number);
            holder.mRadioGroup = (RadioGroup) convertView.findViewById(R.id.choice_picker);
            holder.mChoice1Button = (RadioButton) convertView.findViewById(R.id.choice_1_button);
            holder.mChoice2Button = (RadioButton) convertView.findViewById(R.id.choice_2_button);            
            holder.mChoice3Button = (RadioButton) convertView.findViewById(R.id.choice_3_button);            
            holder.mChoice4Button = (RadioButton) convertView.findViewById(R.id.choice_4_button);
                        
            holder.mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    synchronized (holder) {
                        // DON'T use position here, which is obtained from the getView!
                        final int questionIndex  = holder.mPosition;
                        final int scoreId = getScoreIdBySelectedId(checkedId);
                        
                        // A score of 0 to 3 is saved; -1 removes the stored answer for that
                        // question.
                        if (scoreId >= 0) {
                            EnvTestModel.setSelectedItem(mContext, questionIndex, scoreId);
                        } else {
                            EnvTestModel.deleteSelectedItem(mContext, questionIndex);
                        }
                    }
                }
            });
            
            convertView.setTag(holder);
        }
        
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final String question = mQuestions[position];
        holder.mQuestionView.setText(question);
        // Numbers are shown from 1, so position 0 is question 1.
        final String questionNumber = String.valueOf(position + 1);
        holder.mQuestionNumber.setText(questionNumber);
        final String choice1 = mChoice1[position];
        holder.mChoice1Button.setText(choice1);
        final String choice2 = mChoice2[position];
        holder.mChoice2Button.setText(choice2);
        final String choice3 = mChoice3[position];
        holder.mChoice3Button.setText(choice3);
        final String choice4 = mChoice4[position];
        holder.mChoice4Button.setText(choice4);
        
        // Show the selected choice
        synchronized (holder) {
            // mPosition must be set before check or clearCheck below, because those fire the
            // listener, which saves under mPosition; set afterwards, a recycled row would write
            // over the previous question's answer.
            holder.mPosition = position;
            
            // Select the currently selectedItem
            final int selectedScore = EnvTestModel.getSelectedItem(mContext, position);
            final int selectedId = getSelectedIdByScore(selectedScore);
            
            // Checking the saved button makes the listener save the same score again; clearing
            // fires it with -1, which deletes this question's answer.
            if (selectedId != -1) {
            	holder.mRadioGroup.check(selectedId);
            } else {
            	holder.mRadioGroup.clearCheck();
            }
        }
        
        return convertView;
    }
}
