/*
 * Reads the score and content of one option object, looking up the key names from string
 * resources. It returns an option whose score map has a single entry: the question's MI category
 * mapped to that score.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;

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

public class OptionJSONParserImpl implements OptionJSONParser {

	private Resources resources;
	
	public OptionJSONParserImpl(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public Option parseOption(JSONObject option, final String questionMiCategory, JSONArray questionOptions) throws JSONException {
		// Both fields are required. getDouble and getString throw JSONException if the key is
		// missing or the value has the wrong type, and then no option is built.
		final double score = option.getDouble(resources.getString(R.string.API_FIELD_NAME_OPTION_SCORE));
		final String content = option.getString(resources.getString(R.string.API_FIELD_NAME_OPTION_CONTENT));
		
		return new GenericOption() {
			@Override
			public @Compare String getContent() {
				return content;
			}

			@Override
			public @Compare Map<MICategory, Double> getScore() {
				// A new map is built on every call, so callers may change their copy without
				// affecting later calls. For example, category "A" with score 2.5 gives {A=2.5}
				// each time.
				Map<MICategory, Double> scoreMap = new HashMap<MICategory, Double>();
				scoreMap.put(new MICategory(questionMiCategory), score);
				return scoreMap;
			}
		};
	}

}
