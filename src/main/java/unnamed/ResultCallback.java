/*
 * Callback with one method, taking a TaskResult together with a boolean passThroughResult flag.
 */
package unnamed;

public interface ResultCallback {
   void onResult(TaskResult taskResult, boolean passThroughResult);
}
