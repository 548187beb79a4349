/*
 * Answer option text and its score for each MI category.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities;

import java.util.Map;

public interface Option {

	public String getContent();
	public Map<MICategory, Double> getScore();
	
}
