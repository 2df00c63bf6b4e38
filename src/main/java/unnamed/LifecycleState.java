/*
 * Five lifecycle states; any code using ordinal() depends on this declaration order.
 */
package unnamed;

public enum LifecycleState {
   DETACHED,
   RESUMED,
   INACTIVE,
   HIDDEN,
   PAUSED;
}
