/*
 * Accessors for the per-language content of a book: its title, authors, description, age range,
 * pages and the server update time.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities;

import java.util.Date;
import java.util.List;

public interface LanguagePack {

	public String getLanguageCode();
	public Date getServerUpdateAt();
	public String getTitle();
	public String getVoiceAuthor();
	public String getStoryAuthor();
	public String getPictureAuthor();
	public String getBgmAuthor();
	public String getRecommendedAgeRange();
	public String getDescription();
	public List<Page> getPages();
	public int getPageQuantity();
	
}
