/*
 * Parses a page JSON object eagerly into an immutable page whose getters return values captured at
 * parse time. Scalar fields are read first. Then each entry of the questions array is wrapped in a
 * LazyQuestion, so a question's details are parsed only when one of its getters runs. Key names
 * come from string resources.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericPage;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.PageJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageJSONParserImpl implements PageJSONParser {

	private Resources resources;
	
	public PageJSONParserImpl(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public Page parsePage(JSONObject jPageObject) throws JSONException {

		// The two availability flags, the update time and the ID are required and throw
		// JSONException when absent. Subtitle and page number use the opt getters and fall back to
		// an empty string and 0.
		final boolean isVoiceAvailable = jPageObject.getBoolean(resources.getString(R.string.API_FIELD_NAME_VOICE_AVAILABLE));
		final boolean isBackgroundSoundAvailable = jPageObject.getBoolean(resources.getString(R.string.API_FIELD_NAME_BACKGROUND_SOUND_AVAILABLE));
		final String subtitle = jPageObject.optString(resources.getString(R.string.API_FIELD_NAME_SUBTITLE));
		final int pageNumber = jPageObject.optInt(resources.getString(R.string.API_FIELD_NAME_PAGE_NUMBER));
		Date tmpDate = null;
		// tmpDate exists because the final updatedAt captured by the anonymous page cannot be
		// assigned inside the try. A date that does not match JSON_DATE_FORMAT becomes an
		// unchecked RuntimeException rather than a JSONException.
		try {
			tmpDate = Constants.JSON_DATE_FORMAT.parse(jPageObject.getString(resources.getString(R.string.API_FIELD_NAME_UPDATED_AT)));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		final Date updatedAt = tmpDate;
		final String id = jPageObject.getString(resources.getString(R.string.API_FIELD_NAME_ID));
		
		Set<Question> tmpQuestions = new HashSet<Question>();
		JSONArray questionsWithoutDetails = jPageObject.optJSONArray(resources.getString(R.string.API_FIELD_NAME_QUESTIONS));
		// A missing questions array is null here, so the loop is skipped, leaving an empty set and
		// a quantity of 0.
		for (int j = 0; questionsWithoutDetails != null && j < questionsWithoutDetails.length(); j++) {
			JSONObject jSummaryObject = questionsWithoutDetails.getJSONObject(j);
			LazyQuestionJSONParserImpl questionParser = new LazyQuestionJSONParserImpl(resources);
			tmpQuestions.add(questionParser.parseQuestion(jSummaryObject));
		}
		final Set<Question> unmodifiableQuestions = Collections.unmodifiableSet(tmpQuestions);
		// Counted from the set, not the array, so entries that the HashSet treats as equal count
		// once.
		final int questionQuantity = unmodifiableQuestions.size();

		return new GenericPage() {
			
			@Override
			public @Compare String getID() {
				return id;
			}
			
			@Override
			public @Compare Date getLastUpdateTime() {
				return updatedAt;
			}
			
			@Override
			public @Compare String getSubtitle() {
				return subtitle;
			}
			
			@Override
			public @Compare int getPageNumber() {
				return pageNumber;
			}
			
			@Override
			public @Compare int getQuestionQuantity() {
				return questionQuantity;
			}
			
			@Override
			public @Compare boolean isVoiceAvailable() {
				return isVoiceAvailable;
			}
			
			@Override
			public @Compare boolean isBackgroundSoundAvailable() {
				return isBackgroundSoundAvailable;
			}

			@Override
			public @Compare Set<Question> getQuestions() {
				return unmodifiableQuestions;
			}
		};
	}

}
