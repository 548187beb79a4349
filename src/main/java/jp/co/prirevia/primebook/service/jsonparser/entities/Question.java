/*
 * Accessors for one question: its text and type, its options, the correct option and an MI
 * category key.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities;

import java.util.List;

public interface Question {

	public String getId();
	public String getTitle();
	public String getContent();
	public String getType();
	public Option getCorrectAnswer();
	public List<Option> getOptions();
	public String getMICategory();
	
}
