/*
 * Plain JUnit checks of small runtime helpers: unsigned ordering and printing in UnsignedLong, the
 * index window of SubSequence, DirectExecutor, the state ResultContinuation sets before
 * re-entering its owner, the descriptor from ArrayListTypeInfo and Event's text form.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.StructureKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class RuntimeTest {
    @Test
    fun unsignedLongOrdersUnsignedAndPrintsDecimal() {
        val values = listOf(-1L, 1L, Long.MIN_VALUE, 0L, Long.MAX_VALUE, -10L)
        // Read as unsigned, negatives sort above Long.MAX_VALUE: Long.MIN_VALUE is 2^63 and -1 is
        // 2^64 - 1, the largest.
        assertEquals(listOf(0L, 1L, Long.MAX_VALUE, Long.MIN_VALUE, -10L, -1L),
            values.map(::UnsignedLong).sortedWith { a, b -> a.compareTo(b) }.map { it.value })
        for (v in values + listOf(42L, -11L, Long.MIN_VALUE + 9)) assertEquals(v.toULong().toString(), UnsignedLong(v).toString())
        assertEquals("18446744073709551615", UnsignedLong(-1).toString())
    }

    @Test
    fun subSequenceTakesDropsIteratesAndRejectsBadBounds() {
        // Elements 2 to 9 of the naturals; take(8) asks for the whole window, so the same object
        // comes back, and drop(8) leaves nothing.
        val s = SubSequence(generateSequence(0) { it + 1 }, 2, 10)
        assertEquals((2 until 10).toList(), s.toList())
        assertEquals(listOf(2, 3, 4), s.take(3).toList())
        assertSame(s, s.take(8))
        assertEquals(listOf(7, 8, 9), s.drop(5).toList())
        assertEquals(emptyList<Any>(), s.drop(8).toList())
        // An end past the source's length just stops early: indices 1 and 2 of three elements.
        assertEquals(listOf(1, 2), SubSequence(sequenceOf(0, 1, 2), 1, 5).toList())
        for ((start, end, message) in listOf(
            Triple(-1, 0, "startIndex should be non-negative, but is -1"),
            Triple(0, -2, "endIndex should be non-negative, but is -2"),
            Triple(3, 1, "endIndex should be not less than startIndex, but was 1 < 3")
        )) assertEquals(message, assertThrows(InvalidArgumentException::class.java) { SubSequence(emptySequence<Int>(), start, end) }.message)
    }

    @Test
    fun directExecutorRunsOnTheCallingThread() {
        var thread: Thread? = null
        DirectExecutor.INSTANCE.execute { thread = Thread.currentThread() }
        assertSame(Thread.currentThread(), thread)
    }

    @Test
    fun resultContinuationStoresResultMarksLabelAndReentersOwner() {
        var captured: Continuation<*>? = null
        val owner = object : ContinuationOwner {
            // Returns "done" without suspending, so invokeSuspend hands that value straight back.
            override suspend fun execute(argument: Any?): Any? =
                suspendCoroutineUninterceptedOrReturn { c -> captured = c; "done" }
        }
        val continuation = ResultContinuation(owner, null)
        continuation.label = 3
        // invokeSuspend stores its argument as result, sets the top bit of label (3 becomes
        // Int.MIN_VALUE or 3) and passes itself to the owner as continuation.
        assertEquals("done", continuation.invokeSuspend("x"))
        assertEquals("x", continuation.result)
        assertEquals(Int.MIN_VALUE or 3, continuation.label)
        assertSame(continuation, captured)
    }

    @Test
    fun arrayListTypeInfoDescribesAKotlinArrayList() {
        val d = ArrayListTypeInfo(String.serializer().descriptor)
        assertEquals("kotlin.collections.ArrayList", d.serialName)
        assertEquals(StructureKind.LIST, d.kind)
        assertEquals(String.serializer().descriptor, d.getElementDescriptor(0))
    }

    @Test
    fun eventPrintsTheDeclaredPayloadType() {
        val payload = object : Payload { override fun toString() = "p1" }
        // The type shown is the declared Payload interface, not the payload's anonymous class.
        assertEquals("Event{type: interface unnamed.Payload, payload: p1}", Event(payload).toString())
    }
}
