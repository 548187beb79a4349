package jp.co.prirevia.primebook.service.jsonparser.entities.generic;

import java.lang.reflect.Method;

/**
 * This class provides generic equal() and hashCode() methods that suit most of the entity-like Java object.
 */
public abstract class GenericEqualAndHash {
	
	@Override
	public boolean equals(Object rhs) {
		if (rhs == null || rhs.getClass() != this.getClass())
			return false;

		// getMethods lists only public methods, inherited ones included. An annotated non-public
		// method is never compared.
		Method[] methodsOfThisClass = this.getClass().getMethods();
		boolean completedWithTrue = true;
		int i = 0;
		
		// The loop stops at the first annotated method whose values differ.
		while (i < methodsOfThisClass.length && completedWithTrue) {
			if (!methodsOfThisClass[i].isAnnotationPresent(Compare.class)) {
				i++;
				continue;
			}
			
			// The accessibility flag is restored after each call. An exception skips the restore.
			boolean originalAccessibility = methodsOfThisClass[i].isAccessible();
			methodsOfThisClass[i].setAccessible(true);
			try {
				// Both objects have the same class, so the same Method can be invoked on rhs.
				Object thisValue = methodsOfThisClass[i].invoke(this); 
				Object rhsValue = methodsOfThisClass[i].invoke(rhs);

				// Two nulls are equal; a null and a value are not.
				completedWithTrue = completedWithTrue & (thisValue != null || rhsValue == null);
				completedWithTrue = completedWithTrue & (thisValue == null || thisValue.equals(rhsValue));
			} catch (Exception e) {
				// Any reflection failure, such as a method that needs arguments, surfaces as an
				// unchecked exception.
				throw new RuntimeException("Maybe an annotation is not correct set.", e);
			}
			methodsOfThisClass[i].setAccessible(originalAccessibility);
			i++;
		}
		return completedWithTrue;
	}

	/*
	 * Combines the hash codes of the values returned by all methods annotated with
	 * {@link Compare}, starting from 1; a null value just increments the result.
	 * Objects that are equal by equals() therefore get the same hash code.
	 */
	@Override
	public int hashCode() {		
		// Uses the same annotated public methods as equals, so objects that are equal get the same
		// hash.
		Method[] methodsOfThisClass = this.getClass().getMethods();
		int result = 1;
		for (int i = 0; i < methodsOfThisClass.length; i++) {
			if (!methodsOfThisClass[i].isAnnotationPresent(Compare.class))
				continue;
			boolean originalAccessibility = methodsOfThisClass[i].isAccessible();
			methodsOfThisClass[i].setAccessible(true);
			try {
				Object value = methodsOfThisClass[i].invoke(this);
				if (value != null) {
					int valueHash = value.hashCode();
					// Example with hashes 3 then 5: (1+3)*3=12, then (12+5)*5=85. Integer overflow
					// wraps silently.
					result = (result + valueHash) * valueHash;
				} else {
					result++;
				}
			} catch (Exception e) {
				throw new RuntimeException("Maybe an annotation is not correct set.", e);
			}
			methodsOfThisClass[i].setAccessible(originalAccessibility);
		}
		return result;
	}

}
