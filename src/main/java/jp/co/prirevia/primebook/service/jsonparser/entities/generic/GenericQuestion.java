/*
 * Question whose equals and hashCode come from its @Compare getters.
 */
package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import jp.co.prirevia.primebook.service.jsonparser.entities.Question;

public abstract class GenericQuestion extends GenericEqualAndHash implements Question {

}
