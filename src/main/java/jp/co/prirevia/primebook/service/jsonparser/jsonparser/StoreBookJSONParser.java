/*
 * Declares how one JSON book object is turned into a StoreBook, reporting input it cannot read
 * through JSONException.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser;

import android.support.annotation.NonNull;

import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

import org.json.JSONException;
import org.json.JSONObject;

public interface StoreBookJSONParser {
    @NonNull StoreBook parseBook(@NonNull JSONObject jsonBook) throws JSONException;
}
