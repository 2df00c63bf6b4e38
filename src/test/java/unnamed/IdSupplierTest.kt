/*
 * Checks each IdSupplier id by what invoke returns. List and set serializers must round-trip
 * through the shared json instance. Enum and data-class serializers must keep their serial names
 * and values. Some ids return a supplier for another id, 10 and 11 return reflective methods when
 * available, and the remaining ids return constants or fresh lists.
 */
package unnamed

import java.lang.reflect.Method
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.StructureKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class IdSupplierTest {
    /**
     * A new supplier is built for every call, so no result is cached between calls.
     */
    private fun get(id: Int) = IdSupplier(id).invoke()

    /**
     * Encodes then decodes; the message names the id so a failure shows which one broke.
     */
    private fun <T> roundTrip(id: Int, value: T) {
        val serializer = get(id) as KSerializer<T>
        assertEquals("id $id", value, json.decodeFromString(serializer, json.encodeToString(serializer, value)))
    }

    @Test
    fun everyIdSuppliesAWorkingValue() {
        for (id in listOf(1, 2, 3, 4, 20, 21, 27)) {
            val serializer = get(id) as KSerializer<List<String>>
            assertEquals("[\"a\",\"b\"]", json.encodeToString(serializer, listOf("a", "b")))
            roundTrip(id, listOf("a", "b"))
            assertTrue(serializer.descriptor is ArrayListTypeInfo)
        }
        roundTrip(19, setOf("a", "b"))
        roundTrip(24, setOf(1, 2))

        // Ids 29 and -1 both supply the serializer named "Updates".
        for ((id, name) in listOf(5 to "BaseDirectory", 25 to "TaskStatus", 29 to "Updates", -1 to "Updates"))
            assertEquals(name, (get(id) as KSerializer<*>).descriptor.serialName)
        assertEquals("\"paused\"", json.encodeToString(get(25) as KSerializer<Enum<*>>, TaskStatus.paused))
        for (status in TaskStatus.entries) roundTrip<Enum<*>>(25, status)
        for (id in listOf(29, -1)) for (kind in UpdateKind.entries) roundTrip<Enum<*>>(id, kind)

        val request = StatusRequest("t", UpdateKind.progress, 2, NotificationConfig("c"))
        for (id in listOf(6, 26)) roundTrip(id, request)
        roundTrip(22, SerializedBatch(listOf(request)))
        roundTrip(23, TaskStatusUpdate(request, TaskStatus.failed, TaskException(ErrorCode.general), "body", 404,
            mapOf("h" to "v"), "text/plain", "utf-8"))

        // These ids return a supplier for another id, and invoking it must give the same
        // serializer class as asking for that id directly.
        for ((id, named) in listOf(0 to 6, 7 to 2, 8 to 1, 9 to 1, 12 to 7, 17 to 4, 18 to 3)) {
            val supplier = get(id) as IdSupplier
            assertEquals(named, supplier.id)
            assertEquals(get(named)!!.javaClass, supplier.invoke()!!.javaClass)
        }

        // Robolectric's SQLiteDatabase may or may not expose the hidden session methods; 11 needs 10.
        val threadSession = get(10) as Method?
        val beginTransaction = get(11) as Method?
        threadSession?.let { assertEquals("getThreadSession", it.name) }
        // beginTransaction must be declared on the type that getThreadSession returns.
        beginTransaction?.let {
            assertNotNull(threadSession)
            assertEquals("beginTransaction", it.name)
            assertEquals(threadSession!!.returnType, it.declaringClass)
        }

        assertSame(Unit, get(13))
        assertSame(Unit, get(14))
        // The Unit descriptor is an object kind with no elements.
        val unitDescriptor = get(15) as kotlinx.serialization.descriptors.SerialDescriptor
        assertEquals(listOf("kotlin.Unit", StructureKind.OBJECT, 0),
            listOf(unitDescriptor.serialName, unitDescriptor.kind, unitDescriptor.elementsCount))
        val list = get(16) as MutableList<Any>
        assertEquals(emptyList<Any>(), list)
        // Each call returns a new empty list, never a shared one.
        assertNotSame(list, get(16))
        assertSame(java.lang.Boolean.TRUE, get(28))
    }
}
