/*
 * Defers book parsing: parseBook only wraps the JSON object in a LazyBook. The full parse through
 * BookJSONParserImpl happens on the first getter call, after which the parsed Book is cached and
 * every getter delegates to it. The wrapper keeps a reference to its parser to reach the resources
 * that hold the JSON key names. Because nothing is read up front, parseBook never throws
 * JSONException, and a broken book object is only found when a getter runs.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.co.prirevia.primebook.service.jsonparser.entities.Book;
import jp.co.prirevia.primebook.service.jsonparser.entities.MICategory;
import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericBook;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.BookJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LazyBookJSONParserImpl implements BookJSONParser {

    static final String TAG = "PRIMEBOOK " + LazyBookJSONParserImpl.class.getSimpleName();
    /**
     * Package-private so LazyBook can pass it to BookJSONParserImpl when it loads.
     */
    Resources resources;

    public LazyBookJSONParserImpl(Resources resources) {
        this.resources = resources;
    }

    @Override
    public @NonNull Book parseBook(@NonNull JSONObject jsonBook) {
        // Returns at once without checking the object; even a missing id is found only when a
        // getter is first called.
        return new LazyBook(this, jsonBook);
    }

    static class LazyBook extends GenericBook {

        /**
         * Null until the first getter runs; it is set once under the lock and then reused by every
         * getter.
         */
        private Book mRealBook;
        private final JSONObject mJsonObject;
        private final LazyBookJSONParserImpl parser;

        public LazyBook(LazyBookJSONParserImpl parser, JSONObject jsonObject) {
            this.parser = parser;
            this.mJsonObject = jsonObject;
        }

        /**
         * Locks on this LazyBook, so concurrent first calls cannot both store a result. A
         * JSONException is logged and rethrown as IllegalStateException. Other exceptions from
         * BookJSONParserImpl, such as the page-count IllegalArgumentException or the wrapped date
         * ParseException, pass through unchanged. In every failing case mRealBook stays null, so
         * the next getter call parses again and fails again.
         */
        private void checkIfBookIsLoaded() {
            synchronized (this) {
                try {
                    if (mRealBook == null) {
                        mRealBook = new BookJSONParserImpl(parser.resources).parseBook(mJsonObject);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception while lazy parsing a book", e);
                    // Takes effect only when Java assertions are enabled; otherwise execution goes
                    // on to the IllegalStateException below.
                    assert false : "Parsing errors should not happen during runtime!\n"
                            + e.getStackTrace();
                    throw new IllegalStateException("Parsing errors should not happen during runtime!", e);
                }
            }
        }

        /**
         * Each getter follows the same two steps, load on first use and then delegate to the
         * cached book, so calling any one of them can throw the parse exceptions described above.
         */
        @Override
        @Compare
        public String getID() {
            checkIfBookIsLoaded();
            return mRealBook.getID();
        }

        @Override
        @Compare
        public String getGenre() {
            checkIfBookIsLoaded();
            return mRealBook.getGenre();
        }

        @Override
        @Compare
        public String getName() {
            checkIfBookIsLoaded();
            return mRealBook.getName();
        }

        @Override
        @Compare
        public String getDescription() {
            checkIfBookIsLoaded();
            return mRealBook.getDescription();
        }

        @Override
        @Compare
        public int getPageQuantity() {
            checkIfBookIsLoaded();
            return mRealBook.getPageQuantity();
        }

        @Override
        @Compare
        public List<Page> getPages() {
            // Returns the page list of the cached book, so repeated calls give the same list
            // object.
            checkIfBookIsLoaded();
            return mRealBook.getPages();
        }

        @Override
        @Compare
        public String getDefaultBackgroundAudioURL() {
            checkIfBookIsLoaded();
            return mRealBook.getDefaultBackgroundAudioURL();
        }

        @Override
        @Compare
        public String getPreviewImageURL() {
            checkIfBookIsLoaded();
            return mRealBook.getPreviewImageURL();
        }

        @Override
        @Compare
        public String getCoverImageURL() {
            checkIfBookIsLoaded();
            return mRealBook.getCoverImageURL();
        }

        @Override
        @Compare
        public String getBookZipURL() {
            checkIfBookIsLoaded();
            return mRealBook.getBookZipURL();
        }

        @Override
        @Compare
        public String getStoryAuthor() {
            checkIfBookIsLoaded();
            return mRealBook.getStoryAuthor();
        }

        @Override
        @Compare
        public String getBgmAuthor() {
            checkIfBookIsLoaded();
            return mRealBook.getBgmAuthor();
        }

        @Override
        @Compare
        public String getArtAuthor() {
            checkIfBookIsLoaded();
            return mRealBook.getArtAuthor();
        }

        @Override
        @Compare
        public String getVoiceAuthor() {
            checkIfBookIsLoaded();
            return mRealBook.getVoiceAuthor();
        }

        @Override
        @Compare
        public String getPictureAuthor() {
            checkIfBookIsLoaded();
            return mRealBook.getPictureAuthor();
        }

        @Override
        @Compare
        public Set<MICategory> getMICategories() {
            checkIfBookIsLoaded();
            return mRealBook.getMICategories();
        }

        @Override
        @Compare
        public Date getLastUpdateTime() {
            checkIfBookIsLoaded();
            return mRealBook.getLastUpdateTime();
        }

        @Override
        @Compare
        public String getRecommendedAgeRange() {
            checkIfBookIsLoaded();
            return mRealBook.getRecommendedAgeRange();
        }

        @Override
        @Compare
        public long getZipFileSize() {
            checkIfBookIsLoaded();
            return mRealBook.getZipFileSize();
        }

        @Override
        @Compare
        public String getBookZipURLUpdatedAt() {
            checkIfBookIsLoaded();
            return mRealBook.getBookZipURLUpdatedAt();
        }

        @Override
        @Compare
        public String getCoverVoiceAudioUrl() {
            checkIfBookIsLoaded();
            return mRealBook.getCoverVoiceAudioUrl();
        }
    }
}
