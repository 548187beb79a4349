/*
 * Category whose equals and hashCode compare values from its @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import jp.co.prirevia.primebook.service.jsonparser.entities.Category;

public abstract class GenericCategory extends GenericEqualAndHash implements Category {

}
