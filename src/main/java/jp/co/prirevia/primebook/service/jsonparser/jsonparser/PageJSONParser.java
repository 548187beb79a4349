/*
 * Declares how one JSON page object is turned into a Page, reporting input it cannot read through
 * JSONException.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser;

import android.support.annotation.NonNull;

import jp.co.prirevia.primebook.service.jsonparser.entities.Page;

import org.json.JSONException;
import org.json.JSONObject;

public interface PageJSONParser {

    @NonNull Page parsePage(@NonNull JSONObject jsonPage) throws JSONException;
}
