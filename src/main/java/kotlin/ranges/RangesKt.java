/*
 * Facade for Kotlin's range helpers. Each static method forwards to RangesKt___RangesKt, except
 * rangeTo, which goes to RangesKt__RangesKt. The helpers clamp values and build or sample integer
 * progressions.
 */
package kotlin.ranges;

import kotlin.random.Random;

public abstract class RangesKt extends kotlin.ranges.RangesKt___RangesKt {
   /**
    * Raises the value to the floor if needed, so (3, 5) gives 5 and (7, 5) stays 7.
    */
   public static int coerceAtLeast(int value, int minimumValue) {
      return kotlin.ranges.RangesKt___RangesKt.coerceAtLeast(value, minimumValue);
   }

   public static long coerceAtLeast(long value, long minimumValue) {
      return kotlin.ranges.RangesKt___RangesKt.coerceAtLeast(value, minimumValue);
   }

   public static int coerceAtMost(int value, int maximumValue) {
      return kotlin.ranges.RangesKt___RangesKt.coerceAtMost(value, maximumValue);
   }

   public static long coerceAtMost(long value, long maximumValue) {
      return kotlin.ranges.RangesKt___RangesKt.coerceAtMost(value, maximumValue);
   }

   /**
    * Clamps into a closed interval, so (15, 0, 10) gives 10. It throws IllegalArgumentException
    * when the minimum exceeds the maximum.
    */
   public static int coerceIn(int value, int minimumValue, int maximumValue) {
      return kotlin.ranges.RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
   }

   public static long coerceIn(long value, long minimumValue, long maximumValue) {
      return kotlin.ranges.RangesKt___RangesKt.coerceIn(value, minimumValue, maximumValue);
   }

   /**
    * Both ends are inclusive and the step is -1, so (5, 2) yields 5, 4, 3, 2.
    */
   public static IntProgression downTo(int from, int to) {
      return kotlin.ranges.RangesKt___RangesKt.downTo(from, to);
   }

   /**
    * Throws when the range is empty, because there is no value to pick.
    */
   public static long random(LongRange range, Random random) {
      return kotlin.ranges.RangesKt___RangesKt.random(range, random);
   }

   /**
    * Builds a closed range of comparables with both ends inclusive.
    */
   public static ClosedRange rangeTo(Comparable start, Comparable that) {
      return kotlin.ranges.RangesKt__RangesKt.rangeTo(start, that);
   }

   /**
    * The step must be positive, otherwise it throws. The direction stays as it was, so downTo(10,
    * 1) with step 3 yields 10, 7, 4, 1.
    */
   public static IntProgression step(IntProgression progression, int step) {
      return kotlin.ranges.RangesKt___RangesKt.step(progression, step);
   }

   /**
    * The end is exclusive, so (0, 3) yields 0, 1, 2, and (0, 0) is empty.
    */
   public static IntRange until(int from, int to) {
      return kotlin.ranges.RangesKt___RangesKt.until(from, to);
   }

   public static LongRange until(long from, long to) {
      return kotlin.ranges.RangesKt___RangesKt.until(from, to);
   }
}
