/*
 * Thrown when no stored book row matches the requested server id.
 */
package jp.co.prirevia.primebook.service.jsonparser.database;

public class UnknownBookIdException extends Exception {

	public UnknownBookIdException(String msg) {
		super(msg);
	}

}
