/*
 * Declares how one JSON language pack object is turned into a LanguagePack; implementations report
 * input they cannot read through JSONException.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser;

import android.support.annotation.NonNull;

import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;

import org.json.JSONException;
import org.json.JSONObject;

public interface LanguagePackJSONParser {

    @NonNull LanguagePack parseLanguagePack(@NonNull JSONObject jsonLanguagePack) throws JSONException;
}
