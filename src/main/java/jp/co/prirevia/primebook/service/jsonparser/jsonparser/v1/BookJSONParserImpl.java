/*
 * Parses a book JSON object eagerly into a read-only Book. Every field is read up front, using key
 * names held in Android string resources. Pages are handed one by one to LazyPageJSONParserImpl.
 * The results are captured in an anonymous GenericBook whose getters return the stored values.
 * Before that object is built, the page count read from the JSON is checked against the number of
 * page entries. LazyBookJSONParserImpl calls into this class the first time one of its getters
 * runs.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1;

import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.service.jsonparser.entities.Book;
import jp.co.prirevia.primebook.service.jsonparser.entities.MICategory;
import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericBook;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.BookJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookJSONParserImpl implements BookJSONParser {

    /**
     * Supplies the JSON key names: every key used in parseBook is looked up here, so renaming a
     * key means changing the string resource, not this code.
     */
    private Resources resources;

    public BookJSONParserImpl(Resources resources) {
        this.resources = resources;
    }

    /**
     * Required fields are read with getString, getInt or getLong, which throw JSONException when a
     * key is absent or of the wrong type; only the description is optional. A date that cannot be
     * read, or a page-count mismatch, fails with an unchecked exception instead, so callers that
     * catch only JSONException will not see those.
     */
    @Override
    public @NonNull Book parseBook(@NonNull JSONObject jsonBook) throws JSONException {

        final String id = jsonBook.getString(resources.getString(R.string.book_json_key_id));
        final String genre = jsonBook.getString(resources.getString(R.string.book_json_key_genre));
        final String name = jsonBook.getString(resources.getString(R.string.book_json_key_name));
        // optString yields an empty string instead of throwing when the description key is
        // missing, so a book without a description still parses.
        final String description = jsonBook.optString(resources.getString(R.string.book_json_key_description));
        final int bookNumber = jsonBook.getInt(resources.getString(R.string.book_json_key_book_number));
        final String defaultBackgroundURL = jsonBook.getString(resources.getString(R.string.book_json_key_default_background_url));
        final String previewImageURL = jsonBook.getString(resources.getString(R.string.book_json_key_preview_image_url));
        final String coverImageURL = jsonBook.getString(resources.getString(R.string.book_json_key_cover_image_url));
        final String zipFileURL = jsonBook.getString(resources.getString(R.string.book_json_key_zip_file_url));
        final String storyAuthor = jsonBook.getString(resources.getString(R.string.book_json_key_story_author));
        final String bgmAuthor = jsonBook.getString(resources.getString(R.string.book_json_key_bgm_author));
        final String artAuthor = jsonBook.getString(resources.getString(R.string.book_json_key_art_author));
        final String voiceAuthor = jsonBook.getString(resources.getString(R.string.book_json_key_voice_author));
        final String pictureAuthor = jsonBook.getString(resources.getString(R.string.book_json_key_art_author));
        final String recommendedAgeRange = jsonBook.getString(resources.getString(R.string.book_json_key_recommended_age_range));
        // Read as a long, so sizes beyond the int range are kept.
        final long zipFileSize = jsonBook.getLong(resources.getString(R.string.book_json_key_zip_file_size));
        final String bookZipURLUpdatedAt = jsonBook.getString(resources.getString(R.string.book_json_key_zip_file_updated_at));
        final String coverVoiceAudioUrl = jsonBook.getString(resources.getString(R.string.book_json_key_cover_voice_audio_url));

        final Date updatedAt;
        try {
            // ParseException is checked and is not a JSONException, so it is wrapped in a
            // RuntimeException; a date the shared format cannot read therefore aborts the whole
            // parse with an unchecked exception.
            updatedAt = Constants.JSON_DATE_FORMAT.parse(jsonBook.getString(resources.getString(R.string.book_json_key_updated_at)));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        JSONArray miCategoriesJsonArray = jsonBook.getJSONArray(resources.getString(R.string.book_json_key_mi_categories));
        final Set<MICategory> miCategories = new HashSet<>();

        // Each entry is read with getString and wrapped in an MICategory; the HashSet keeps only
        // one of any entries that MICategory treats as equal, and the array order is not kept.
        for (int i = 0; i < miCategoriesJsonArray.length(); i++) {
            miCategories.add(new MICategory(miCategoriesJsonArray.getString(i)));
        }

        List<Page> bookPages = new ArrayList<>();
        JSONArray pageJsonArray = jsonBook.getJSONArray(resources.getString(R.string.book_json_key_pages));
        // The list keeps the order of the JSON page array, so page i in the result comes from
        // element i of the array.
        for (int i = 0; i < pageJsonArray.length(); i++) {
            JSONObject jsonPage = pageJsonArray.getJSONObject(i);
            // A new LazyPageJSONParserImpl is created for each page, built from the same
            // resources.
            bookPages.add(new LazyPageJSONParserImpl(resources).parsePage(jsonPage));
        }

        // Wrapped read-only so callers of getPages cannot add or remove pages after parsing.
        final List<Page> unmodifiablePages = Collections.unmodifiableList(bookPages);

        // book_number is both the page quantity returned later and a check on the array length;
        // for example, book_number 10 with 9 page entries throws IllegalArgumentException here.
        if (bookNumber != unmodifiablePages.size()) {
            throw new IllegalArgumentException("The amount of the books (" + unmodifiablePages
                    .size() + ") and the element book_number (" + bookNumber + ") should be equal.");
        }
        // The anonymous GenericBook captures the final locals, so each getter returns the value
        // read above and never touches the JSON again.
        return new GenericBook() {
            @Override
            @Compare
            public String getID() {
                return id;
            }

            @Override
            @Compare
            public String getGenre() {
                return genre;
            }

            @Override
            @Compare
            public String getName() {
                return name;
            }

            @Override
            @Compare
            public String getDescription() {
                return description;
            }

            @Override
            @Compare
            public int getPageQuantity() {
                return bookNumber;
            }

            @Override
            @Compare
            public List<Page> getPages() {
                return unmodifiablePages;
            }

            @Override
            @Compare
            public String getDefaultBackgroundAudioURL() {
                return defaultBackgroundURL;
            }

            @Override
            @Compare
            public String getPreviewImageURL() {
                return previewImageURL;
            }

            @Override
            @Compare
            public String getCoverImageURL() {
                return coverImageURL;
            }

            @Override
            @Compare
            public String getBookZipURL() {
                return zipFileURL;
            }

            @Override
            @Compare
            public String getStoryAuthor() {
                return storyAuthor;
            }

            @Override
            @Compare
            public String getBgmAuthor() {
                return bgmAuthor;
            }

            @Override
            @Compare
            public String getArtAuthor() {
                return artAuthor;
            }

            @Override
            @Compare
            public String getVoiceAuthor() {
                return voiceAuthor;
            }

            @Override
            @Compare
            public String getPictureAuthor() {
                return pictureAuthor;
            }

            @Override
            @Compare
            public Set<MICategory> getMICategories() {
                return miCategories;
            }

            @Override
            @Compare
            public Date getLastUpdateTime() {
                return updatedAt;
            }

            @Override
            @Compare
            public String getRecommendedAgeRange() {
                return recommendedAgeRange;
            }

            @Override
            @Compare
            public long getZipFileSize() {
                return zipFileSize;
            }

            @Override
            @Compare
            public String getBookZipURLUpdatedAt() {
                return bookZipURLUpdatedAt;
            }

            @Override
            @Compare
            public String getCoverVoiceAudioUrl() { return coverVoiceAudioUrl; }
        };
    }

}
