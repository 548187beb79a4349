/*
 * Declares the contract for turning one JSON book object into a Book, with a JSONException when
 * the object cannot be read.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser;

import android.support.annotation.NonNull;

import jp.co.prirevia.primebook.service.jsonparser.entities.Book;

import org.json.JSONException;
import org.json.JSONObject;

public interface BookJSONParser {
    @NonNull Book parseBook(@NonNull JSONObject jsonBook) throws JSONException;
}
