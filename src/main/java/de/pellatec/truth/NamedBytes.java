/*
 * Pairs a name with a byte array. The constructor stores the array reference and the getter
 * returns that same array.
 */
package de.pellatec.truth;

public final class NamedBytes {
   public final String name;
   public final byte[] data;

   public NamedBytes(String name, byte[] data) {
      this.name = name;
      this.data = data;
   }

   public final byte[] getData() {
      return this.data;
   }

   public final String getName() {
      return this.name;
   }
}
