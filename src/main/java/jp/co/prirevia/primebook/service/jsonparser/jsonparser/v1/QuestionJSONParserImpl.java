/*
 * Parses a question JSON object eagerly into an immutable question. Six string fields and the
 * options array are required, and any one missing throws JSONException. Each array entry is parsed
 * by a LazyOptionJSONParserImpl built with the question's type, which is given the question's MI
 * category and the whole array. The options keep array order. The correct answer is found by
 * matching option content against the correct-answer field.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.service.jsonparser.entities.Option;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericQuestion;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.OptionJSONParser;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.QuestionJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionJSONParserImpl implements QuestionJSONParser {
	
	private Resources resources;
	public QuestionJSONParserImpl(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public Question parseQuestion(JSONObject jsonObject) throws JSONException {
		final String id = jsonObject.getString(resources.getString(R.string.API_FIELD_NAME_ID));
		final String title = jsonObject.getString(resources.getString(R.string.API_FIELD_NAME_QUESTION_TITLE));
		final String content = jsonObject.getString(resources.getString(R.string.API_FIELD_NAME_QUESTION_CONTENT));
		final String type = jsonObject.getString(resources.getString(R.string.API_FIELD_NAME_QUESTION_TYPE));
		final String miCategory = jsonObject.getString(resources.getString(R.string.API_FIELD_NAME_QUESTION_MI_CATEGORY));
		final String correctAnswerContent = jsonObject.getString(resources.getString(R.string.API_FIELD_NAME_CORRECT_ANSWER));
		
		List<Option> tmpOptions = new ArrayList<Option>();
		JSONArray jAnswerArray = jsonObject.getJSONArray(resources.getString(R.string.API_FIELD_NAME_OPTIONS));
		// Stays null when no option's content equals the correct-answer text; if several match,
		// the last one wins.
		Option correctAnswer = null;
		for (int j=0; j < jAnswerArray.length(); ++j) {
            JSONObject jAnswerObject = jAnswerArray.getJSONObject(j);
            OptionJSONParser optionParser = new LazyOptionJSONParserImpl(resources, type);
            // The full array is passed so that an option parser can score against its sibling
            // options, as OptionMmiJSONParserImpl does.
            Option nextOption = optionParser.parseOption(jAnswerObject, miCategory, jAnswerArray);
            tmpOptions.add(nextOption);
            // getContent is called on each option as soon as it is built. Example: a correct
            // answer "B" with options A, B, C picks the second option.
            if (correctAnswerContent != null && correctAnswerContent.equals(nextOption.getContent())) {
            	correctAnswer = nextOption;
            }
		}
		// Copied to a final local because the anonymous question can only capture effectively
		// final variables, and correctAnswer is reassigned in the loop.
		final Option correctAnswerImmutable = correctAnswer;
		final List<Option> unmodifiableOptions = Collections.unmodifiableList(tmpOptions);

		return new GenericQuestion() {
			
			@Override
			public @Compare String getId() {
				return id;
			}
			
			@Override
			public @Compare String getTitle() {
				return title;
			}
			
			@Override
			public @Compare String getContent() {
				return content;
			}
			
			@Override
			public @Compare String getType() {
				return type;
			}
			
			@Override
			public @Compare Option getCorrectAnswer() {
				return correctAnswerImmutable;
			}
			
			@Override
			public @Compare List<Option> getOptions() {
				return unmodifiableOptions;
			}
			
			@Override
			public @Compare String getMICategory() {
				return miCategory;
			}
		};
	}

}
