/*
 * Option whose equals and hashCode come from @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import jp.co.prirevia.primebook.service.jsonparser.entities.Option;

public abstract class GenericOption extends GenericEqualAndHash implements Option {

}
