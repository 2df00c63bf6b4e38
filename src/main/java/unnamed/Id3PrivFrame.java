/*
 * An ID3 PRIV frame that holds an owner string and raw bytes, with value equality and hashing over
 * both.
 */
package unnamed;

import java.util.Arrays;

public final class Id3PrivFrame extends Id3Frame {
   public final String owner;
   public final byte[] data;

   public Id3PrivFrame(String owner, byte[] data) {
      super("PRIV");
      this.owner = owner;
      this.data = data;
   }

   @Override
   public final boolean equals(Object other) {
      // Requires the exact same class, and compares the byte arrays by content through
      // Arrays.equals, not by reference.
      return this == other || other != null && Id3PrivFrame.class == other.getClass() && this.owner.equals(((Id3PrivFrame)other).owner) && Arrays.equals(this.data, ((Id3PrivFrame)other).data);
   }

   @Override
   public final int hashCode() {
      // Uses the same two fields as equals, owner and data content, so frames that are equal
      // always hash alike.
      int ownerHash = HashUtils.mix(527, 31, this.owner);
      return Arrays.hashCode(this.data) + ownerHash;
   }

   @Override
   public final String toString() {
      return this.id + ": owner=" + this.owner;
   }
}
