package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because GenericEqualAndHash finds these methods by reflection
 * while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
/**
 * All methods with this annotation will be compared when equals() method in 
 * GenericEqualAndHash are called. If two objects have the same Java type and all the
 * methods with this annotation return the same respective values, those
 * two objects are said to be equal. By default all these methods should be in a public state.
 */
public @interface Compare {
}
