/*
 * Book whose equals and hashCode come from @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import jp.co.prirevia.primebook.service.jsonparser.entities.Book;

public abstract class GenericBook extends GenericEqualAndHash implements Book {
	
}
