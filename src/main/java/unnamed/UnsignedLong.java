/*
 * Treats the 64 bits of a long as an unsigned value, giving unsigned ordering, bit-based equality
 * and unsigned decimal text.
 */
package unnamed;

public final class UnsignedLong implements Comparable {
   public final long value;

   public UnsignedLong(long value) {
      this.value = value;
   }

   @Override
   public final int compareTo(Object other) {
      // For example, -1 (all bits set, which is 2^64-1) ranks above 1, because -1 ^ MIN_VALUE is
      // Long.MAX_VALUE.
      long otherValue = ((UnsignedLong)other).value;
      // flipping the sign bit maps unsigned order onto signed order
      return Long.compare(this.value ^ Long.MIN_VALUE, otherValue ^ Long.MIN_VALUE);
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof UnsignedLong && this.value == ((UnsignedLong)other).value;
   }

   @Override
   public final int hashCode() {
      return Long.hashCode(this.value);
   }

   @Override
   public final String toString() {
      long v = this.value;
      if (v >= 0L) {
         return Long.toString(v, 10);
      }
      // divide the unsigned value by 10 without overflowing the sign bit
      long quot = (v >>> 1) / 10L << 1;
      // The shift keeps quot at most one below the true quotient, so a single correction is
      // enough. For v = -1: quot is 1844674407370955160, v2 is 15, which becomes 5 with quot
      // ...161, giving "18446744073709551615".
      long v2 = v - quot * 10L;
      if (v2 >= 10L) {
         v2 -= 10L;
         quot++;
      }
      String head = Long.toString(quot, 10);
      String tail = Long.toString(v2, 10);
      return head.concat(tail);
   }
}
