/*
 * Read-only view of a full book: its names, authors, description, zip download details, pages, MI
 * categories and update time. The recommended age is a String range here, while StoreBook gives an
 * int. GenericBook adds equality based on @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface Book {

	public String getID();
	public String getName();
	public String getBookZipURL();
	public String getBookZipURLUpdatedAt();
	public String getArtAuthor();
	public String getPictureAuthor();
	public String getVoiceAuthor();
	public String getDescription();
	public String getBgmAuthor();
	public Set<MICategory> getMICategories();
	public int getPageQuantity();
	public List<Page> getPages();
	public long getZipFileSize();
	public String getGenre();
	public Date getLastUpdateTime();
	public String getRecommendedAgeRange();
	public String getCoverImageURL();
	public String getStoryAuthor();
	public String getDefaultBackgroundAudioURL();
	public String getPreviewImageURL();
	public String getCoverVoiceAudioUrl();
}
