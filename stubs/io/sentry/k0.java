// Stand-in for an outside helper that reports a missing (null) value by throwing.
package io.sentry;

public final class k0 {
    public static void h(String message) {
        throw new NullPointerException(message);
    }
}
