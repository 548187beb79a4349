/*
 * Hands out LazyPage wrappers that keep the JSON object and this parser. parsePage reads no JSON
 * and so cannot fail; parsing with the stored Resources waits until a page getter runs.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;

import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.PageJSONParser;

import org.json.JSONObject;

public class LazyPageJSONParserImpl implements PageJSONParser {

	static final String TAG = "PRIMEBOOK " + LazyPageJSONParserImpl.class.getSimpleName();

	Resources resources;

	public LazyPageJSONParserImpl(Resources resources) {
		this.resources = resources;
	}

	@Override
	public Page parsePage(JSONObject jSummaryObject) {
		return new LazyPage(this, jSummaryObject);
	}

}
