/*
 * Declares the contract for turning one JSON category object into a Category, with JSONException
 * signalling input it cannot read.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser;

import android.support.annotation.NonNull;

import jp.co.prirevia.primebook.service.jsonparser.entities.Category;

import org.json.JSONException;
import org.json.JSONObject;

public interface CategoryJSONParser {
    @NonNull Category parseCategory(@NonNull JSONObject jsonCategory) throws JSONException;
}
