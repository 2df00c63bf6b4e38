package unnamed

import java.io.IOException

/** Small checks and messages shared by the Java files. */
object Primitives {
    @JvmStatic
    fun throwUninitialized(name: String): Nothing =
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")

    @JvmStatic
    fun compareLong(a: Long, b: Long) = a.compareTo(b)
}

object Radix {
    @JvmStatic
    fun validateRadix(radix: Int) {
        if (radix !in Character.MIN_RADIX..Character.MAX_RADIX) throw IllegalArgumentException("radix $radix was not in valid range")
    }
}

object Checks {
    @JvmStatic
    fun failArgument(message: String): Nothing = throw InvalidArgumentException(message)

    @JvmStatic
    fun failRequirement(message: String): Nothing = throw InvalidArgumentException(message)
}

object Concat {
    @JvmStatic
    fun prefixed(value: Int, prefix: String) = prefix + value
}

object Messages {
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
