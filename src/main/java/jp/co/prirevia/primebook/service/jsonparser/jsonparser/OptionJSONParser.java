/*
 * Declares how one JSON option becomes an Option, given also an MI category string for its
 * question and the full JSON options array passed with it.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser;

import android.support.annotation.NonNull;

import jp.co.prirevia.primebook.service.jsonparser.entities.Option;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface OptionJSONParser {

    @NonNull Option parseOption(@NonNull JSONObject jsonOption, @NonNull String questionMiCategory, @NonNull JSONArray jsonOptions) throws JSONException;
}
