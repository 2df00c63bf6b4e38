/*
 * Callback that relays progress percentages and state changes to static dispatch methods on
 * ProgressDispatcher, passing along the dispatcher it was built with.
 */
package unnamed;

public class ForwardingCallback extends ForwardingBase {
  public final ProgressDispatcher host;
  public ForwardingCallback(ProgressDispatcher callback) {
    super(callback);
      this.host = callback;
  }

  @Override
  public final void onProgressUpdate(final int percentage) {
    ProgressDispatcher.dispatchProgressUpdate(host, percentage);
  }

    @Override
    public final void onStateChange(final int state) {
        ProgressDispatcher.dispatchStateChange(host, state);
    }
}
