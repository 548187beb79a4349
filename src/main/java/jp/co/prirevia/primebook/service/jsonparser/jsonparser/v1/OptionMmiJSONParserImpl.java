/*
 * Builds an option whose score map covers the categories of the question's options. The option's
 * own MI category gets its MMI score, and the category of each option with different content gets
 * this option's score for others. The option's fields, and the content and category of the array
 * entries it reads, must be present, or a JSONException ends the parse. The map is built once and
 * shared read-only by every getScore call.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.service.jsonparser.entities.MICategory;
import jp.co.prirevia.primebook.service.jsonparser.entities.Option;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericOption;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.OptionJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionMmiJSONParserImpl implements OptionJSONParser {

	private Resources resources;
	
	public OptionMmiJSONParserImpl(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public Option parseOption(JSONObject option, final String questionMiCategory, JSONArray questionOptions) throws JSONException {
		final double score = option.getDouble(resources.getString(R.string.API_FIELD_NAME_OPTION_SCORE_FOR_MMI));
		final String content = option.getString(resources.getString(R.string.API_FIELD_NAME_OPTION_CONTENT));
		
		// The option's own category gets its score; every other option's category gets this option's score for others.
		Map<MICategory,Double> scoreMap = new HashMap<MICategory, Double>();
		
		final String miCategory = option.getString(resources.getString(R.string.API_FIELD_NAME_OPTION_MI_CATEGORY));
		scoreMap.put(new MICategory(miCategory), score);

		// Options are told apart by content, so every entry whose content equals this option's,
		// itself included, is skipped. Example: options A (category p), B (q) and C (r); parsing A
		// with MMI score 5 and others score 1 gives {p=5, q=1, r=1}.
		for (int i=0; i < questionOptions.length(); ++i) {
            String optionContent = questionOptions.getJSONObject(i).getString(resources.getString(R.string.API_FIELD_NAME_OPTION_CONTENT));
            if (!optionContent.equals(content)) {
            	// Read from this option, not from the array entry, so every other category gets
            	// the same value.
            	final double otherScore = option.getDouble(resources.getString(R.string.API_FIELD_NAME_OPTION_SCORE_FOR_OTHERS));
				final String otherMiCategory = questionOptions.getJSONObject(i).getString(resources.getString(R.string.API_FIELD_NAME_OPTION_MI_CATEGORY));
				// With assertions off, a repeated category replaces the earlier entry, including
				// the option's own score.
				assert !scoreMap.containsKey(new MICategory(otherMiCategory));
				scoreMap.put(new MICategory(otherMiCategory), otherScore);
            }
		}
		final Map<MICategory, Double> unmodifiableScoreMap = Collections.unmodifiableMap(scoreMap);
		
		return new GenericOption() {
			
			@Override
			public @Compare String getContent() {
				return content;
			}
			
			@Override
			public @Compare Map<MICategory, Double> getScore() {
				return unmodifiableScoreMap;
			}
		};
		
	}

}
