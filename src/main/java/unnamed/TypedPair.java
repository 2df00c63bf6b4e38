/*
 * Holds a Connection and its Callback as a fixed pair; both fields are set once in the
 * constructor.
 */
package unnamed;

public final class TypedPair {
   public final Connection connection;
   public final Callback callback;

   public TypedPair(Connection connection, Callback callback) {
      this.connection = connection;
      this.callback = callback;
   }
}
