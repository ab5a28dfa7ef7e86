/*
 * A single-method test that decides whether a throwable matches some condition.
 */
package de.pellatec.truth;

public interface ErrorPredicate {
   boolean test(Throwable throwable);
}
