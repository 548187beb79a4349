/*
 * Builds a read-only store book from the content provider. The constructor finds the book row by
 * its server id and copies its columns into fields. It then uses the row's internal _id to run
 * separate queries for supported language codes, MI category keys and per-language voice authors.
 * The language set is also passed to LanguageUtilities to get a priority-ordered list. Every query
 * runs during construction, and the getters only return the cached values. Equality and hash come
 * from GenericEqualAndHash through the two @Compare getters, and both of them return the server
 * book id.
 */
package jp.co.prirevia.primebook.service.jsonparser.database;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.Compare;
import jp.co.prirevia.primebook.service.jsonparser.entities.generic.GenericStoreBook;

public class CursorStoreBook extends GenericStoreBook {

	private final String mBookId;
	private final String mVoiceAuthor;
	private final String mShortDescription;
	private final String mDescription;
	private final String mStoryAuthor;
	private final String mPictureAuthor;
	private final String mName;
	private final String mBgmAuthor;
	private final String mCoverImageUrl;
	private final boolean mIsFree;
	private final int mRecommendedAge;
	/**
	 * Unordered language codes; the field below holds the same codes in priority order.
	 */
	private final Set<String> mSupportedLanguages;
	private final List<String> mSortedSupportedLanguages;
	private final Set<String> mMiCategories;
	/**
	 * Maps a language code to that language's voice author; a code with no row gives null from
	 * getVoiceAuthor(String).
	 */
	private Map<String, String> mVoiceAuthorMap;
	
	public CursorStoreBook(Context context, String bookServerId) throws UnknownBookIdException {
		Cursor cursor = getBookCursorFrom(context, bookServerId);
		// moveToFirst is false when no row has this server id. The cursor is closed before the
		// throw so it is not left open. If several rows match, only the first is read.
		if(!cursor.moveToFirst()) {
			cursor.close();
			throw new UnknownBookIdException("given book id does not exist in database.");
		}
		
		// The internal row id, not the server id, is the key used by the language and category
		// queries below.
		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		mBookId = cursor.getString(cursor.getColumnIndexOrThrow("book_server_id"));
		mVoiceAuthor = cursor.getString(cursor.getColumnIndexOrThrow("voice_author"));
		mShortDescription = cursor.getString(cursor.getColumnIndexOrThrow("short_description"));
		mDescription = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		mStoryAuthor = cursor.getString(cursor.getColumnIndexOrThrow("story_author"));
		mPictureAuthor = cursor.getString(cursor.getColumnIndexOrThrow("picture_author"));
		mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		mBgmAuthor = cursor.getString(cursor.getColumnIndexOrThrow("bgm_author"));
		mCoverImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover_image_url"));
		// Only the stored value 1 counts as free; 0, 2 or any other integer gives false.
		mIsFree = (cursor.getInt(cursor.getColumnIndexOrThrow("is_free")) == 1) ? true : false;
		mRecommendedAge = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
		// This must run before the next line, because sorting needs the language set.
		mSupportedLanguages = getSupportedLanguagesFor(context, id);
		mSortedSupportedLanguages = LanguageUtilities.sortLanguagesToPriority(context.getResources(), mSupportedLanguages);
		mMiCategories = getMiCategoriesFor(context, id);
		mVoiceAuthorMap = getAllVoiceAuthors(context, id);
		
		// Closed only after every column has been read; the helper queries open and close their
		// own cursors.
		cursor.close();
	}
	
	/**
	 * Each supported-languages row of this book adds one entry, keyed by language code. If a code
	 * appears twice, the later row overwrites the earlier one. No rows give an empty map.
	 */
	private static Map<String, String> getAllVoiceAuthors(Context context, long id) {
		Map<String, String> map = new HashMap<String, String>();
		Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_STORE_SUPPORTED_LANGUAGES,
				new String[] { "language_code", "voice_author" },
				"book_id=?",
				new String[] { String.valueOf(id) }, null );
		
		int indexOfLanguageCode = cursor.getColumnIndexOrThrow("language_code");
		int indexOfVoiceAuthor = cursor.getColumnIndexOrThrow("voice_author");
		while(cursor.moveToNext()) {
			map.put(
					cursor.getString(indexOfLanguageCode),
					cursor.getString(indexOfVoiceAuthor));
		}
		
		cursor.close();
		return map;
	}

	/**
	 * The server id is bound through the ? placeholder rather than joined into the selection text.
	 * The caller must move and close the returned cursor.
	 */
	private static Cursor getBookCursorFrom(Context context, String bookId) {
		return context.getContentResolver().query(
				PrimebookProvider.URI_STORE_BOOK,
				new String[] {
						"book_server_id",
						"voice_author",
						"short_description",
						"description",
						"story_author",
						"picture_author",
						"name",
						"bgm_author",
						"cover_image_url",
						"is_free",
						"age",
						"_id"
				},
				"book_server_id=?",
				new String[] {
						bookId
				},
				null);
	}

	/**
	 * Filters on internal_book_id, while the language queries filter on book_id; both take the
	 * same internal _id. Repeated category values collapse in the set.
	 */
	private static Set<String> getMiCategoriesFor(Context context, long id) {
		Set<String> result = new HashSet<String>();
		
		Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_STORE_MI_CATEGORY,
				new String[] {
					"mi_category"
				},
				"internal_book_id=?",
				new String[] {
					String.valueOf(id)
				}, null);
		
		int columnIndex = cursor.getColumnIndexOrThrow("mi_category");
		while(cursor.moveToNext()) {
			result.add(cursor.getString(columnIndex));
		}
		
		cursor.close();
		return result;
	}

	/**
	 * Reads the same table and key as getAllVoiceAuthors but keeps only the codes, so duplicates
	 * collapse.
	 */
	private static Set<String> getSupportedLanguagesFor(Context context, long id) {
		Set<String> result = new HashSet<String>();
		
		Cursor cursor = context.getContentResolver().query(PrimebookProvider.URI_STORE_SUPPORTED_LANGUAGES,
				new String[] {
					"language_code"
				},
				"book_id=?",
				new String[] {
					String.valueOf(id)
				}, null);
		
		int languageCodeColumn = cursor.getColumnIndexOrThrow("language_code");
		while(cursor.moveToNext()) {
			String languageCode = cursor.getString(languageCodeColumn);
			result.add(languageCode);
		}
		
		cursor.close();
		return result;
	}

	@Override
	public String getBgmAuthor() {
		return mBgmAuthor;
	}

	@Override
	@Compare
	public String getBookId() {
		return mBookId;
	}

	@Override
	public String getCoverImageUrl() {
		return mCoverImageUrl;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Returns the server book id, the same as getBookId, not the internal _id.
	 */
	@Override
	@Compare
	public String getId() {
		return mBookId;
	}

	@Override
	public Set<String> getMiCategoryKeys() {
		return mMiCategories;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getPictureAuthor() {
		return mPictureAuthor;
	}

	@Override
	public int getRecommendedAge() {
		return mRecommendedAge;
	}

	@Override
	public String getShortDescription() {
		return mShortDescription;
	}

	@Override
	public List<String> getSortedSupportedLanguages() {
		return mSortedSupportedLanguages;
	}

	@Override
	public String getStoryAuthor() {
		return mStoryAuthor;
	}

	@Override
	public Set<String> getSupportedLanguages() {
		return mSupportedLanguages;
	}

	/**
	 * The voice_author column of the book row itself, separate from the per-language values.
	 */
	@Override
	public String getVoiceAuthor() {
		return mVoiceAuthor;
	}

	@Override
	public String getVoiceAuthor(String languageCode) {
		// The lookup is exact, so a code that differs from the stored code in case or form gives
		// null.
		return mVoiceAuthorMap.get(languageCode);
	}

	@Override
	public boolean isFree() {
		return mIsFree;
	}

	
}
