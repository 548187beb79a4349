/*
 * Language pack whose equals and hashCode come from its @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import jp.co.prirevia.primebook.service.jsonparser.entities.LanguagePack;

public abstract class GenericLanguagePack extends GenericEqualAndHash implements LanguagePack {

}
