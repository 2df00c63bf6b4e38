/*
 * Singleton Executor that runs each command synchronously on the calling thread, with no queueing
 * or thread handoff.
 */
package unnamed;

import java.util.concurrent.Executor;

public enum DirectExecutor implements Executor {
    INSTANCE;

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        command.run();
    }

    @Override // java.lang.Enum, java.lang.Object
    public final String toString() {
        return "DirectExecutor";
    }
}
