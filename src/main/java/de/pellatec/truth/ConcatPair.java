/*
 * Holds two strings and their concatenation, fixed at construction. A null part shows up as "null"
 * in combined.
 */
package de.pellatec.truth;

public final class ConcatPair {
   public final String first;
   public final String second;
   public final String combined;

   public ConcatPair(String first, String second) {
      this.first = first;
      this.second = second;
      this.combined = first + second;
   }

   public final String getCombined() {
      return this.combined;
   }
}
