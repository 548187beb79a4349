/*
 * Accessors for one page: its number, subtitle, questions, update time, and whether voice and
 * background sound are present.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities;

import java.util.Date;
import java.util.Set;

public interface Page {
	
	public String getID();

	public int getPageNumber();

	public String getSubtitle();

	public Set<Question> getQuestions();
	
	public int getQuestionQuantity();
	
	public Date getLastUpdateTime();
	
	public boolean isVoiceAvailable();
	
	public boolean isBackgroundSoundAvailable();

}
