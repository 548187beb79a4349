/*
 * Defers parsing of a language pack until one of its values is first read. parseLanguagePack only
 * wraps the JSON object in a LazyLanguagePack. The first getter call on that wrapper runs the
 * eager version-2 parser with this parser's resources and caches the result, and every getter then
 * delegates to the cached pack. A malformed object therefore fails at getter time, as an
 * AssertionError or IllegalStateException, not when parseLanguagePack is called.
 */
package jp.co.prirevia.primebook.service.jsonparser.jsonparser.v2;

import android.content.res.Resources;
import android.util.Log;

import java.util.Date;
import java.util.List;

import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;
import jp.co.prirevia.primebook.service.jsonparser.entities.Page;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericLanguagePack;
import jp.co.prirevia.primebook.service.jsonparser.jsonparser.LanguagePackJSONParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LazyLanguagePackJSONParserImpl implements LanguagePackJSONParser {

  /**
   * Static nested class that holds the parser through an explicit outer field and reads its
   * resources from it.
   */
  static class LazyLanguagePack extends GenericLanguagePack {
	  /**
	   * Computed once at class initialization from the outer class's desired assertion status; it
	   * decides which error a parse failure becomes.
	   */
	  private static final boolean assertionsOff = !LazyLanguagePackJSONParserImpl.class.desiredAssertionStatus();

    /**
     * Kept for the life of the wrapper, because the parse may be retried if it fails.
     */
    private final JSONObject mJsonObject;
    /**
     * Stays null until a parse succeeds; once set, it is never reassigned.
     */
    private LanguagePack mRealLanguagePack;
    final LazyLanguagePackJSONParserImpl outer;

    public LazyLanguagePack(LazyLanguagePackJSONParserImpl outer, JSONObject jsonObject) {
      this.outer = outer;
      this.mJsonObject = jsonObject;
    }

    /**
     * Parses the pack at most once. Synchronizing on the pack means concurrent getters cannot
     * parse it twice or see a half-assigned pack.
     */
    private void checkIfLanguagePackIsLoaded() {
    		synchronized (this) {
          try {
    		    	if (this.mRealLanguagePack == null) {
    		    		// The eager parser does the real work, so this wrapper keeps the same
    		    		// required-field rules and date handling.
    		    		this.mRealLanguagePack = new LanguagePackJSONParserImpl(outer.resources).parseLanguagePack(this.mJsonObject);
    		    	}
    		    } catch (JSONException e) {
    		      Log.e(TAG, "Exception while lazy parsing a book", e);
    		      // With assertions disabled, the parse failure is thrown as an exception, not an
    		      // AssertionError, and mRealLanguagePack stays as it was.
    		      if (!assertionsOff) {
                throw new AssertionError("Parsing errors should not happen during runtime!\n" + e.getStackTrace());
              }
              // Because the cached pack stays null after a failure, the next getter call parses
              // again and fails again.
              throw new IllegalStateException("Parsing errors should not happen during runtime!", e);
    		    }
    		  }
    }

    @Compare
    @Override
    public String getBgmAuthor() {
      // Every getter loads the pack first, so whichever getter is called first pays the parsing
      // cost.
      checkIfLanguagePackIsLoaded();
    	return this.mRealLanguagePack.getBgmAuthor();
    }

    @Compare
    @Override
    public String getDescription() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getDescription();
    }

    @Compare
    @Override
    public String getLanguageCode() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getLanguageCode();
    }

    @Compare
    @Override
    public int getPageQuantity() {
      checkIfLanguagePackIsLoaded();
      // Even a plain page count forces the full parse, including every page.
      return this.mRealLanguagePack.getPageQuantity();
    }

    @Compare
    @Override
    public List<Page> getPages() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getPages();
    }

    @Compare
    @Override
    public String getPictureAuthor() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getPictureAuthor();
    }

    @Compare
    @Override
    public String getRecommendedAgeRange() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getRecommendedAgeRange();
    }

    @Compare
    @Override
    public Date getServerUpdateAt() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getServerUpdateAt();
    }

    @Compare
    @Override
    public String getStoryAuthor() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getStoryAuthor();
    }

    @Compare
    @Override
    public String getTitle() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getTitle();
    }

    @Compare
    @Override
    public String getVoiceAuthor() {
      checkIfLanguagePackIsLoaded();
      return this.mRealLanguagePack.getVoiceAuthor();
    }

  }

  /**
   * Log tag used when a deferred parse fails.
   */
  static final String TAG = "PRIMEBOOK " + LazyLanguagePackJSONParserImpl.class.getSimpleName();

  /**
   * Package-private so that LazyLanguagePack can reach it through its outer reference.
   */
  Resources resources;

  public LazyLanguagePackJSONParserImpl(Resources resources) {
    this.resources = resources;
  }

  @Override
  public LanguagePack parseLanguagePack(JSONObject jsonObject) {
    // No JSON is read here, which is why this override declares no JSONException.
    return new LazyLanguagePack(this, jsonObject);
  }

}
