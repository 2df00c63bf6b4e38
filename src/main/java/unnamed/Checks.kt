/*
 * Holds Kotlin helpers that Java code calls statically to throw typed exceptions or to build small
 * strings. Each throwing helper returns Nothing, so a call to it never completes normally.
 */
package unnamed

import java.io.IOException

/** Small checks and messages shared by the Java files. */
object Primitives {
    @JvmStatic
    fun throwUninitialized(name: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
}

object Checks {
    @JvmStatic
    fun failArgument(message: String): Nothing = throw InvalidArgumentException(message)

    @JvmStatic
    fun failRequirement(message: String): Nothing = throw InvalidArgumentException(message)
}

object Concat {
    /**
     * The prefix comes first, so prefixed(7, "id") gives "id7".
     */
    @JvmStatic
    fun prefixed(value: Int, prefix: String) = prefix + value
}

object Messages {
    /**
     * Joins the parts as s1, a, s2, b, and nulls print as "null". For example, twoValues(1, 2,
     * "a=", ", b=") gives "a=1, b=2".
     */
    @JvmStatic
    fun twoValues(a: Any?, b: Any?, s1: String, s2: String) = "$s1$a$s2$b"
}

object Failures {
    @JvmStatic
    @Throws(IOException::class)
    fun fail(message: String): Nothing = throw IOException(message)

    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
