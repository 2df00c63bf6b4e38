package unnamed;

import java.util.concurrent.Executor;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DirectExecutor implements Executor {
    INSTANCE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    DirectExecutor() {
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        command.run();
    }

    @Override // java.lang.Enum, java.lang.Object
    public final String toString() {
        return "DirectExecutor";
    }
}
