/*
 * Store book whose equals and hashCode use its @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import jp.co.prirevia.primebook.service.jsonparser.entities.StoreBook;

public abstract class GenericStoreBook extends GenericEqualAndHash implements StoreBook {

}
