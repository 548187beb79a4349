/*
 * Page whose equals and hashCode come from @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import jp.co.prirevia.primebook.service.jsonparser.entities.Page;

public abstract class GenericPage extends GenericEqualAndHash implements Page {

}
