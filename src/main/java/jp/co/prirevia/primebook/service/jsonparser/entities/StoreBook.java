/*
 * Store listing of a book as read from local storage. getId and getBookId both give a book
 * identifier. getVoiceAuthor(String) looks up a per-language author. Languages come both as a set
 * and as a priority-ordered list.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities;

import java.util.List;
import java.util.Set;

public interface StoreBook {

	public String getId();
	public String getBookId();
	public String getVoiceAuthor();
	public String getVoiceAuthor(String language);
	public String getShortDescription();
	public String getDescription();
	public String getStoryAuthor();
	public String getPictureAuthor();
	public String getName();
	public String getBgmAuthor();
	public String getCoverImageUrl();
	public Set<String> getMiCategoryKeys();
	public boolean isFree();
	public int getRecommendedAge();
	public Set<String> getSupportedLanguages();
	public List<String> getSortedSupportedLanguages();
}
