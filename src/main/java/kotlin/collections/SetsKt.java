/*
 * Facade for Kotlin's set extension functions. Each static method forwards to SetsKt__SetsJVMKt
 * for builders and single-element sets, to SetsKt__SetsKt for construction, or to SetsKt___SetsKt
 * for plus and minus. The class keeps no state.
 */
package kotlin.collections;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetsKt extends kotlin.collections.SetsKt___SetsKt {
   public static Set build(Set builder) {
      return kotlin.collections.SetsKt__SetsJVMKt.build(builder);
   }

   public static Set createSetBuilder() {
      return kotlin.collections.SetsKt__SetsJVMKt.createSetBuilder();
   }

   public static Set createSetBuilder(int capacity) {
      return kotlin.collections.SetsKt__SetsJVMKt.createSetBuilder(capacity);
   }

   public static Set emptySet() {
      return kotlin.collections.SetsKt__SetsKt.emptySet();
   }

   /**
    * A hash set does not keep the order in which the elements were given.
    */
   public static HashSet hashSetOf(Object... elements) {
      return kotlin.collections.SetsKt__SetsKt.hashSetOf(elements);
   }

   /**
    * Keeps insertion order and drops duplicates, so ("a", "b", "a") iterates as a, b.
    */
   public static LinkedHashSet linkedSetOf(Object... elements) {
      return kotlin.collections.SetsKt__SetsKt.linkedSetOf(elements);
   }

   /**
    * Returns a new set without every element found in elements. The input set is not changed.
    */
   public static Set minus(Set set, Iterable elements) {
      return kotlin.collections.SetsKt___SetsKt.minus(set, elements);
   }

   public static Set minus(Set set, Object element) {
      return kotlin.collections.SetsKt___SetsKt.minus(set, element);
   }

   public static Set mutableSetOf(Object... elements) {
      return kotlin.collections.SetsKt__SetsKt.mutableSetOf(elements);
   }

   public static Set plus(Set set, Iterable elements) {
      return kotlin.collections.SetsKt___SetsKt.plus(set, elements);
   }

   /**
    * Returns a new set, and if element is already present the result equals the original.
    */
   public static Set plus(Set set, Object element) {
      return kotlin.collections.SetsKt___SetsKt.plus(set, element);
   }

   public static Set setOf(Object element) {
      return kotlin.collections.SetsKt__SetsJVMKt.setOf(element);
   }

   /**
    * Duplicates collapse and the first-seen order is kept, so (2, 1, 2) gives 2, 1.
    */
   public static Set setOf(Object... elements) {
      return kotlin.collections.SetsKt__SetsKt.setOf(elements);
   }
}
