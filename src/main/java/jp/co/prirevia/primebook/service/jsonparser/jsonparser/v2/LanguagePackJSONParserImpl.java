/*
 * Turns one version-2 store JSON object into a language pack whose values are all read up front.
 * The JSON key names come from string resources rather than literals. Each page object in the
 * pages array goes through the version-1 lazy page parser. The result is an anonymous
 * GenericLanguagePack whose getters only return values captured here and never touch the JSON
 * again.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v2;

import android.content.res.Resources;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;
import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericLanguagePack;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.LanguagePackJSONParser;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.v1.LazyPageJSONParserImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguagePackJSONParserImpl implements LanguagePackJSONParser {

  /**
   * Used only to resolve the JSON key names from string resources.
   */
  private Resources resources;

  public LanguagePackJSONParserImpl(Resources resources) {
    this.resources = resources;
  }

  @Override
  public LanguagePack parseLanguagePack(JSONObject jasonObject) throws JSONException {

    // getString throws JSONException when the key is absent, so title, language code, the four
    // author fields and the age range are all required.
    final String title = jasonObject.getString(resources.getString(R.string.store_version_2_json_key_book_title));

    final String languageCode = jasonObject.getString(resources.getString(R.string.store_version_2_json_key_language_code));

    // optString does not throw when the key is absent, so description is the one optional string
    // field.
    final String description = jasonObject.optString(resources.getString(R.string.store_version_2_json_key_description));

    final String storyAuthor =
        jasonObject.getString(resources.getString(R.string.store_version_2_json_key_story_author));

    final String bgmAuthor = jasonObject.getString(resources.getString(R.string.store_version_2_json_key_background_music_author));

    final String voiceAuthor = jasonObject.getString(resources.getString(R.string.store_version_2_json_key_voice_author));

    final String pictureAuthor =
        jasonObject.getString(resources.getString(R.string.store_version_2_json_key_picture_author));

    final String recommendedAgeRange =
        jasonObject.getString(resources.getString(R.string.store_version_2_json_key_recommended_age_range));

    final Date updatedAt;
    try {
      updatedAt =
          Constants.JSON_DATE_FORMAT.parse(jasonObject.getString(resources
              .getString(R.string.store_version_2_json_key_server_update_time)));
    } catch (ParseException e1) {
      // A bad date string surfaces as an unchecked exception, so a caller that catches only
      // JSONException will not catch it.
      throw new RuntimeException(e1);
    }

    List<Page> pageList = new ArrayList<Page>();

    JSONArray jsonArrayPages = jasonObject.getJSONArray(resources.getString(R.string.store_version_2_json_key_pages));

    for (int i = 0; i < jsonArrayPages.length(); i++) {
      JSONObject jsonPage = jsonArrayPages.getJSONObject(i);

      // A new page parser is built for each element, all sharing the same resources.
      Page page = new LazyPageJSONParserImpl(resources).parsePage(jsonPage);

      pageList.add(page);
    }

    // Wrapping the list means callers of getPages cannot add or remove pages.
    pageList = Collections.unmodifiableList(pageList);

    final List<Page> pages = pageList;

    // The count is taken once from the finished list, so getPageQuantity always equals
    // getPages().size().
    final int numberOfPages = pages.size();

    return new GenericLanguagePack() {

      @Compare
      @Override
      public String getTitle() {
        return title;
      }

      @Compare
      @Override
      public String getLanguageCode() {
        return languageCode;
      }

      @Compare
      @Override
      public String getDescription() {
        return description;
      }

      @Compare
      @Override
      public String getStoryAuthor() {
        return storyAuthor;
      }

      @Compare
      @Override
      public String getBgmAuthor() {
        return bgmAuthor;
      }

      @Compare
      @Override
      public String getVoiceAuthor() {
        return voiceAuthor;
      }

      @Compare
      @Override
      public String getPictureAuthor() {
        return pictureAuthor;
      }

      @Compare
      @Override
      public String getRecommendedAgeRange() {
        return recommendedAgeRange;
      }

      @Compare
      @Override
      public Date getServerUpdateAt() {
        return updatedAt;
      }

      @Compare
      @Override
      public List<Page> getPages() {
        return pages;
      }

      @Compare
      @Override
      public int getPageQuantity() {
        return numberOfPages;
      }

    };

  }

}
