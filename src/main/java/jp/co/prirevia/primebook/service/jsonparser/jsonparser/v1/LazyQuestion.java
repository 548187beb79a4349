/*
 * Stands in for a question given as a JSON object and parses it only when a getter is first
 * called. Each getter calls checkIfQuestionIsLoaded, which holds this instance's lock, runs
 * QuestionJSONParserImpl once with the parser's resources and caches the question in
 * mRealQuestion; the getter then returns the cached question's value. A JSONException is logged
 * and turned into IllegalStateException, and the cache stays null, so the next getter parses
 * again.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.util.Log;

import java.util.List;

import jp.co.prirevia.primebook.service.jsonparser.entities.Option;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericQuestion;

import org.json.JSONException;
import org.json.JSONObject;

// Question whose JSON is only parsed on first access.
class LazyQuestion extends GenericQuestion {

	private final JSONObject mJsonObject;
	final LazyQuestionJSONParserImpl parser;
	
	/**
	 * Null until the first successful parse, and written only while holding this instance's lock.
	 */
	private Question mRealQuestion;
	
	public LazyQuestion(LazyQuestionJSONParserImpl parser, JSONObject jsonObject) {
		this.parser = parser;
		this.mJsonObject = jsonObject;
	}

	/**
	 * The lock keeps concurrent getters from parsing twice. The whole options array of the
	 * question is also walked here, because QuestionJSONParserImpl goes through it while building
	 * the question.
	 */
	private void checkIfQuestionIsLoaded() {
		synchronized (this) {
			try {
				if (mRealQuestion == null)
					mRealQuestion = new QuestionJSONParserImpl(parser.resources).parseQuestion(mJsonObject);
			} catch (JSONException e) {
				Log.e(LazyQuestionJSONParserImpl.TAG, "Exception while lazy parsing a page", e);
				// With assertions off the getter does not go on to the unset mRealQuestion; the
				// parse error is thrown.
				assert false : "Parsing errors should not happen during runtime!\n"+e.getStackTrace();
				throw new IllegalStateException("Parsing errors should not happen during runtime!", e);
			}
		}
	}

	@Override
	public @Compare String getContent() {
		checkIfQuestionIsLoaded();
		return mRealQuestion.getContent();
	}

	@Override
	public @Compare Option getCorrectAnswer() {
		checkIfQuestionIsLoaded();
		return mRealQuestion.getCorrectAnswer();
	}

	@Override
	public @Compare String getId() {
		checkIfQuestionIsLoaded();
		return mRealQuestion.getId();
	}
	
	@Override
	public @Compare String getMICategory() {
		checkIfQuestionIsLoaded();
		return mRealQuestion.getMICategory();
	}

	@Override
	public @Compare List<Option> getOptions() {
		checkIfQuestionIsLoaded();
		return mRealQuestion.getOptions();
	}

	@Override
	public @Compare String getTitle() {
		checkIfQuestionIsLoaded();
		return mRealQuestion.getTitle();
	}

	@Override
	public String getType() {
		checkIfQuestionIsLoaded();
		return mRealQuestion.getType();
	}

}
