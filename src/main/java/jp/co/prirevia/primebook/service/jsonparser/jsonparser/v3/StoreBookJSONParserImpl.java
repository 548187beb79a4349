/*
 * Turns one version-3 store book JSON object into a GenericStoreBook snapshot whose getters return
 * values computed here. Key names come from string resources. For story, picture and music
 * authors, a key suffixed with the device language is tried first, and the plain key is the
 * fallback. isFree is decided by checking the book id against the purchasable-item set passed to
 * the constructor. A voice-author map is built with one entry per supported language.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v3;

import android.content.res.Resources;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;
import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericStoreBook;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.StoreBookJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookJSONParserImpl implements StoreBookJSONParser, Serializable {

	/**
	 * Marked transient, so it is not written when the parser is serialized.
	 */
	transient Resources mResources;
	/**
	 * Product identifiers checked by parseBook to decide whether a book is free.
	 */
	private final transient Set<String> mPurchableItems;

	public StoreBookJSONParserImpl(Resources resources, Set<String> purchableItems) {
		mResources = resources;
		mPurchableItems = purchableItems;
	}

	@Override
	public StoreBook parseBook(JSONObject jsonObject) throws JSONException {

		final String bookId = jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_book_id));

		final String voiceAuthor =
				jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_voice_author));

		// getInt throws JSONException if the value is missing or cannot be read as an int.
		final int recommendedAge =
				jsonObject.getInt(mResources.getString(R.string.store_version_3_json_key_recommended_age));

		final String shortDescription =
				jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_description_short));

		final String description =
				jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_description));


		// Author names localized for the device language are looked up first

		String storyAuthor =
		    jsonObject.optString(mResources.getString(R.string.store_version_3_json_key_story_author)
		        + "_" + Locale.getDefault().getLanguage(), null);

		// optString with a null default returns null only when the suffixed key is missing. For
		// key K on a device set to "en", "K_en" is tried first, then "K", and a missing "K" throws
		// JSONException.
		if (storyAuthor == null) {
  		storyAuthor =
  				jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_story_author));
		}

		// Same lookup as storyAuthor: the device-language suffix first, then the plain key.
		String pictureAuthor =
        jsonObject.optString(mResources.getString(R.string.store_version_3_json_key_picture_author)
            + "_" + Locale.getDefault().getLanguage(), null);

		if (pictureAuthor == null) {
		  pictureAuthor =
		      jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_picture_author));
		}

    // Same lookup as the other two authors, for the background music author.
    String bgmAuthor =
        jsonObject.optString(mResources.getString(R.string.store_version_3_json_key_background_music_author)
            + "_" + Locale.getDefault().getLanguage(), null);

    if (bgmAuthor == null) {
      bgmAuthor =
          jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_background_music_author));
    }

		final String name =
				jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_name));

		final String coverImageUrl =
				jsonObject.getString(mResources.getString(R.string.store_version_3_json_key_cover_image_url));

		// For book id "ABC", this checks "primebook.abc". A book is free only when that id is
		// absent from the purchasable set.
		final boolean isFree = ! mPurchableItems.contains("primebook." + bookId.toLowerCase());

		JSONArray jsonSupportedLanguages =
		    jsonObject.getJSONArray(mResources.getString(R.string.store_version_3_json_key_supported_languages));

		// A HashSet drops duplicate codes and loses the array order, which is why a sorted list is
		// built separately below.
		final Set<String> supportedLanguages = new HashSet<String>();

		for (int i = 0; i < jsonSupportedLanguages.length(); i++) {
		  supportedLanguages.add(jsonSupportedLanguages.getString(i));
		}

		JSONArray jsonMiCategoryKeys =
		    jsonObject.getJSONArray(mResources.getString(R.string.store_version_3_json_key_mi_category_keys));

		final Set<String> miCategoryKeys = new HashSet<String>();

		for (int i = 0; i < jsonMiCategoryKeys.length(); i++) {
		  miCategoryKeys.add(jsonMiCategoryKeys.getString(i));
		}

		final Map<String, String> voiceAuthorLookup = new HashMap<String, String>();

		for (String supportedLanguage : supportedLanguages) {

		  String voiceAuthorKey = mResources.getString(R.string.store_version_3_json_key_voice_author);

		  // "ja" reads the plain voice-author key, and any other code adds its own suffix, so "en"
		  // reads the key plus "_en". A supported language with no matching key makes getString
		  // throw and fails the whole book.
		  if (! "ja".equals(supportedLanguage)) {
		    voiceAuthorKey += "_" + supportedLanguage;
		  }

		  String languageVoiceAuthor = jsonObject.getString(voiceAuthorKey);

		  voiceAuthorLookup.put(supportedLanguage, languageVoiceAuthor);
		}

		final String finalStoryAuthor = storyAuthor;
		final String finalPictureAuthor = pictureAuthor;
		final String finalBgmAuthor = bgmAuthor;

    return new GenericStoreBook() {

			// Sorted once when the book object is created, using the language priority from
			// LanguageUtilities and the resources.
			private List<String> supportedSortedLangs =
			    LanguageUtilities.sortLanguagesToPriority(mResources, supportedLanguages);

			@Compare
			@Override
			public String getId() {
				return bookId;
			}

			@Compare
			@Override
			public String getBookId() {
				// Returns the same value as getId.
				return bookId;
			}

			@Override
			public String getBgmAuthor() {
				return finalBgmAuthor;
			}

			@Override
			public String getVoiceAuthor() {
				return voiceAuthor;
			}

      @Override
      public String getVoiceAuthor(String languageCode) {
        // HashMap.get returns null for any code that was not in the supported-languages array.
        return voiceAuthorLookup.get(languageCode);
      }

			@Override
			public int getRecommendedAge() {
				return recommendedAge;
			}

			@Override
			public String getShortDescription() {
				return shortDescription;
			}

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public String getStoryAuthor() {
				return finalStoryAuthor;
			}

			@Override
			public String getPictureAuthor() {
				return finalPictureAuthor;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getCoverImageUrl() {
				return coverImageUrl;
			}

			@Override
			public boolean isFree() {
				return isFree;
			}

      @Override
      public Set<String> getSupportedLanguages() {
        // Each call wraps the same underlying set, so callers get a read-only view rather than a
        // copy.
        return Collections.unmodifiableSet(supportedLanguages);
      }

      @Override
      public List<String> getSortedSupportedLanguages() {
        // The priority order fixed at construction is returned read-only.
        return Collections.unmodifiableList(supportedSortedLangs);
      }

      @Override
      public Set<String> getMiCategoryKeys() {
        return miCategoryKeys;
      }

		};
	}

}
