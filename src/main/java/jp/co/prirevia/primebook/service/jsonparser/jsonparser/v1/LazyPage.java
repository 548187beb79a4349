/*
 * Stands in for a page given as a JSON object and parses it only when a getter is first called.
 * Every getter first calls checkIfPageIsLoaded, which holds this instance's lock, runs
 * PageJSONParserImpl once with the parser's resources and keeps the result in mRealPage; the
 * getter then returns that page's value. After a successful parse, later calls reuse the cached
 * page. A failed parse leaves the cache null, so the next getter tries again.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.util.Log;

import java.util.Date;
import java.util.Set;

import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.entities.Question;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericPage;

import org.json.JSONException;
import org.json.JSONObject;

// Page whose JSON is only parsed on first access.
class LazyPage extends GenericPage {

	private final JSONObject mJsonObject;
	/**
	 * Only its resources are used here, to build the eager page parser.
	 */
	final LazyPageJSONParserImpl parser;

	/**
	 * Null until the first successful parse, and only assigned inside the synchronized block.
	 */
	private Page mRealPage;

	public LazyPage(LazyPageJSONParserImpl parser, JSONObject jsonObject) {
		this.parser = parser;
		mJsonObject = jsonObject;
	}

	/**
	 * The lock stops two threads calling getters at once from both parsing, and the null check
	 * keeps a loaded page from being parsed again.
	 */
	private void checkIfPageIsLoaded() {
		synchronized (this) {
			try {
				if (mRealPage == null)
					mRealPage = new PageJSONParserImpl(parser.resources).parsePage(mJsonObject);
			} catch (JSONException e) {
				Log.e(LazyPageJSONParserImpl.TAG, "Exception while lazy parsing a page", e);
				// With assertions off the getter does not go on to the unset mRealPage; the parse
				// error is thrown.
				assert false : "Parsing errors should not happen during runtime!\n" + e.getStackTrace();
				throw new IllegalStateException("Parsing errors should not happen during runtime!", e);
			}
		}
	}

	@Override
	public @Compare String getID() {
		checkIfPageIsLoaded();
		return mRealPage.getID();
	}

	@Override
	public @Compare Date getLastUpdateTime() {
		checkIfPageIsLoaded();
		return mRealPage.getLastUpdateTime();
	}

	@Override
	public @Compare int getPageNumber() {
		checkIfPageIsLoaded();
		return mRealPage.getPageNumber();
	}

	@Override
	public @Compare int getQuestionQuantity() {
		checkIfPageIsLoaded();
		return mRealPage.getQuestionQuantity();
	}

	@Override
	public @Compare Set<Question> getQuestions() {
		checkIfPageIsLoaded();
		return mRealPage.getQuestions();
	}

	@Override
	public @Compare String getSubtitle() {
		checkIfPageIsLoaded();
		return mRealPage.getSubtitle();
	}

	@Override
	public @Compare boolean isBackgroundSoundAvailable() {
		checkIfPageIsLoaded();
		return mRealPage.isBackgroundSoundAvailable();
	}

	@Override
	public @Compare boolean isVoiceAvailable() {
		checkIfPageIsLoaded();
		return mRealPage.isVoiceAvailable();
	}
}
