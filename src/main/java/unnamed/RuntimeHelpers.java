/*
 * Static bridges for the Java suspend lambdas. throwOnFailure rethrows the exception of a failed
 * Result, and closeFinally closes a Closeable while attaching any close error to cause.
 */
package unnamed;

import java.io.Closeable;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;

/**
 * The Kotlin runtime's own result and close helpers, for the Java suspend lambdas.
 */
public final class RuntimeHelpers {
    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
