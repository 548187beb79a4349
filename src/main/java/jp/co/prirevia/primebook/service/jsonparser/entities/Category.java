/*
 * Accessors for a category of books, its name, and its cover image.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities;

import java.util.Set;

public interface Category {
	
	public String getID();

	public Set<Book> getBooks();
	
	public int getBookQuantity();

	public String getCoverImageLink();
	
	public String getName();
	
}
