/*
 * Declares how one JSON question object is turned into a Question, reporting input it cannot read
 * through JSONException.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser;

import android.support.annotation.NonNull;

import jp.co.prirevia.primebook.service.jsonparser.entities.Question;

import org.json.JSONException;
import org.json.JSONObject;

public interface QuestionJSONParser {

    @NonNull Question parseQuestion(@NonNull JSONObject jsonQuestion) throws JSONException;
}
