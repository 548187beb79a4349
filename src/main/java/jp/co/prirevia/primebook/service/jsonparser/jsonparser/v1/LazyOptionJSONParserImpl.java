/*
 * Defers option parsing: parseOption wraps the JSON option, the question's MI category and the
 * full options array in a LazyOption. The real parse runs on the first call to getContent or
 * getScore. The question type given to the parser chooses the concrete parser at that moment, and
 * the parsed Option is cached for later calls.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Map;

import jp.co.prirevia.primebook.service.jsonparser.entities.MICategory;
import jp.co.prirevia.primebook.service.jsonparser.entities.Option;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericOption;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.OptionJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyOptionJSONParserImpl implements OptionJSONParser {

    static final String TAG = "PRIMEBOOK " + LazyOptionJSONParserImpl.class.getSimpleName();
    final Resources resources;
    /**
     * Compared with "judge" when an option is loaded; any other value, null included, selects
     * OptionMmiJSONParserImpl.
     */
    final String mQuestionType;

    public LazyOptionJSONParserImpl(Resources resources, String questionType) {
        this.resources = resources;
        mQuestionType = questionType;
    }

    @Override
    public @NonNull Option parseOption(@NonNull JSONObject jsonOption, @NonNull String questionMiCategory, @NonNull JSONArray jsonOptions) {
        return new LazyOption(this, jsonOption, questionMiCategory, jsonOptions);
    }

    static class LazyOption extends GenericOption {

        private Option mRealOption;
        private final JSONObject mJsonObject;
        private final LazyOptionJSONParserImpl parser;
        /**
         * Kept only to be passed on to the chosen parser at load time.
         */
        private String mQuestionMiCategory;
        private JSONArray mJsonAllOptions;

        public LazyOption(LazyOptionJSONParserImpl parser, JSONObject jsonObject, @NonNull String questionMiCategory, @NonNull JSONArray jsonOptions) {
            this.parser = parser;
            this.mJsonObject = jsonObject;
            this.mJsonAllOptions = jsonOptions;
            this.mQuestionMiCategory = questionMiCategory;
        }

        /**
         * Synchronized on this LazyOption, so at most one parse result is stored. A JSONException
         * is logged and rethrown as IllegalStateException, leaving mRealOption null so a later
         * call tries again.
         */
        private void checkIfOptionIsLoaded() {
            synchronized (this) {
                try {
                    if (mRealOption == null) {
                        // The constant comes first in equals, so a null question type does not
                        // throw and falls to the else branch.
                        if ("judge".equals(parser.mQuestionType)) {
                            mRealOption = new OptionJSONParserImpl(parser.resources).parseOption(mJsonObject, mQuestionMiCategory, mJsonAllOptions);
                        } else {
                            mRealOption = new OptionMmiJSONParserImpl(parser.resources).parseOption(mJsonObject, mQuestionMiCategory, mJsonAllOptions);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception while lazy parsing a page", e);
                    assert false : "Parsing errors should not happen during runtime!\n"
                            + e.getStackTrace();
                    throw new IllegalStateException("Parsing errors should not happen during runtime!", e);
                }
            }
        }

        @Override
        @Compare
        public String getContent() {
            checkIfOptionIsLoaded();
            return mRealOption.getContent();
        }

        /**
         * The score map comes straight from the parsed option; this wrapper adds no copying.
         */
        @Override
        @Compare
        public Map<MICategory, Double> getScore() {
            checkIfOptionIsLoaded();
            return mRealOption.getScore();
        }
    }
}
