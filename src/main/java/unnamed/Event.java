/*
 * Wraps one Payload; toString prints the declared Payload class, not the payload's runtime class,
 * followed by the payload itself.
 */
package unnamed;

public final class Event {
   public final Payload payload;

   public Event(Payload payload) {
      this.payload = payload;
   }

   @Override
   public final String toString() {
      return "Event{type: " + Payload.class + ", payload: " + this.payload + '}';
   }
}
