/*
 * Facade for Kotlin's map extension functions. Each static method forwards its arguments unchanged
 * to one of three part classes: MapsKt__MapsJVMKt for JVM-specific helpers such as builders,
 * single-entry maps, capacity and sorted maps; MapsKt__MapsKt for construction and map arithmetic;
 * and MapsKt___MapsKt for sequence and list views. The class keeps no state.
 */
package kotlin.collections;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import kotlin.Pair;
import kotlin.sequences.Sequence;

public abstract class MapsKt extends kotlin.collections.MapsKt___MapsKt {
   public static Map build(Map builder) {
      return kotlin.collections.MapsKt__MapsJVMKt.build(builder);
   }

   public static Map createMapBuilder() {
      return kotlin.collections.MapsKt__MapsJVMKt.createMapBuilder();
   }

   public static Map createMapBuilder(int capacity) {
      return kotlin.collections.MapsKt__MapsJVMKt.createMapBuilder(capacity);
   }

   public static Map emptyMap() {
      return kotlin.collections.MapsKt__MapsKt.emptyMap();
   }

   /**
    * Throws NoSuchElementException when the key is absent, unlike Map.get, which returns null.
    */
   public static Object getValue(Map map, Object key) {
      return kotlin.collections.MapsKt__MapsKt.getValue(map, key);
   }

   public static HashMap hashMapOf(Pair... pairs) {
      return kotlin.collections.MapsKt__MapsKt.hashMapOf(pairs);
   }

   /**
    * Sizes a HashMap so that expectedSize entries fit without a rehash at load factor 0.75. For
    * example, 12 gives 17, and sizes below 3 just add one.
    */
   public static int mapCapacity(int expectedSize) {
      return kotlin.collections.MapsKt__MapsJVMKt.mapCapacity(expectedSize);
   }

   public static Map mapOf(Pair pair) {
      return kotlin.collections.MapsKt__MapsJVMKt.mapOf(pair);
   }

   /**
    * If two pairs share a key, the value from the later pair wins.
    */
   public static Map mapOf(Pair... pairs) {
      return kotlin.collections.MapsKt__MapsKt.mapOf(pairs);
   }

   /**
    * Returns a new map without the key and leaves the input map untouched.
    */
   public static Map minus(Map map, Object key) {
      return kotlin.collections.MapsKt__MapsKt.minus(map, key);
   }

   public static Map mutableMapOf(Pair... pairs) {
      return kotlin.collections.MapsKt__MapsKt.mutableMapOf(pairs);
   }

   /**
    * On shared keys, entries from other replace those of map.
    */
   public static Map plus(Map map, Map other) {
      return kotlin.collections.MapsKt__MapsKt.plus(map, other);
   }

   public static Map plus(Map map, Pair pair) {
      return kotlin.collections.MapsKt__MapsKt.plus(map, pair);
   }

   public static Sequence asSequence(Map map) {
      return kotlin.collections.MapsKt___MapsKt.asSequence(map);
   }

   public static List toList(Map map) {
      return kotlin.collections.MapsKt___MapsKt.toList(map);
   }

   /**
    * As with mapOf, the last pair for a duplicate key wins.
    */
   public static Map toMap(Iterable pairs) {
      return kotlin.collections.MapsKt__MapsKt.toMap(pairs);
   }

   public static Map toMap(Map map) {
      return kotlin.collections.MapsKt__MapsKt.toMap(map);
   }

   public static Map toMutableMap(Map map) {
      return kotlin.collections.MapsKt__MapsKt.toMutableMap(map);
   }

   /**
    * Keys that the comparator ranks as equal collapse into a single entry.
    */
   public static SortedMap toSortedMap(Map map, Comparator comparator) {
      return kotlin.collections.MapsKt__MapsJVMKt.toSortedMap(map, comparator);
   }
}
