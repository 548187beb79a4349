/*
 * Wraps each question JSON object in a LazyQuestion bound to this parser, whose resources later
 * drive the real parse. parseQuestion reads no JSON itself and so declares no JSONException.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;

import jp.co.prirevia.primebook.service.jsonparser.entities.Question;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.QuestionJSONParser;

import org.json.JSONObject;

public class LazyQuestionJSONParserImpl implements QuestionJSONParser {

	static final String TAG = "PRIMEBOOK " + LazyQuestionJSONParserImpl.class.getSimpleName();
	
	Resources resources;
	
	public LazyQuestionJSONParserImpl(Resources resources) {
		this.resources = resources;
	}

	@Override
	public Question parseQuestion(JSONObject jsonObject) {
		return new LazyQuestion(this, jsonObject);
	}

}
