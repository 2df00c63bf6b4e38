/*
 * Robolectric unit tests, each pinning one component through its observable results. They cover
 * queue configuration per priority, one-time base-time setup, reading notification data from a
 * bundle, wrapping a registry's loaders, reading HTTP/2 CONTINUATION frames, Gson number and date
 * adapters, key-template registration, emoji input-filter toggling and callback forwarding.
 * Several cases build DownloadTaskHelper with an int that selects which behavior it performs.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.widget.TextView
import androidx.emoji2.viewsintegration.EmojiInputFilter
import com.google.gson.JsonSyntaxException
import java.io.InputStream
import java.util.Date
import okio.Buffer
import okio.buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    @Test
    fun getConfiguresEveryPriority() {
        val config = DownloadTaskHelper(0).get() as QueueConfig
        // 86,400,000 ms is 24 hours; only the very-low priority waits that long before running and
        // also requires the device to be idle.
        val day = 86400000L
        assertEquals(
            mapOf(
                Priority.DEFAULT to PriorityConfig(30000L, day, emptySet<Any>()),
                Priority.HIGHEST to PriorityConfig(1000L, day, emptySet<Any>()),
                Priority.VERY_LOW to PriorityConfig(day, day, setOf(SchedulerFlag.DEVICE_IDLE))
            ), config.configs
        )
    }

    @Test
    fun startSetsBaseTimeOnce() {
        // ClockSync is global, so the flag is reset first to make the test independent of test
        // order.
        ClockSync.started = false
        val before = System.currentTimeMillis()
        DownloadTaskHelper(0).start()
        assertTrue(ClockSync.started && ClockSync.baseTime >= before)
        // The sentinel 42 shows that a second start leaves baseTime alone once started is set.
        ClockSync.baseTime = 42L
        DownloadTaskHelper(0).start()
        assertEquals(42L, ClockSync.baseTime)
    }

    @Test
    fun extractReadsNotificationDataOfKind13() {
        val intent = Intent("open")
        val bundle = Bundle().apply { putParcelable("notification_data", intent) }
        // The shared instance returns the parcelable stored under "notification_data", a bundle
        // without it gives null, and kind 4 ignores the bundle entirely.
        assertSame(intent, (DownloadTaskHelper.instance.extract { bundle } as NotificationData).intent)
        assertNull(DownloadTaskHelper.instance.extract { Bundle() })
        assertNull(DownloadTaskHelper(4).extract { bundle })
    }

    @Test
    fun buildWrapsTheRegistrysLoader() {
        val built = mutableMapOf<Class<*>, ModelLoader>()
        // The fake registry checks that every request asks for InputStream data and records the
        // loader per model class, so the asserts below can confirm each wrapper holds exactly that
        // loader.
        val registry = LoaderRegistry { model, data ->
            assertEquals(InputStream::class.java, data)
            object : ModelLoader {}.also { built[model] = it }
        }
        val uriLoader = DownloadTaskHelper(4).build(registry) as UriStreamLoader
        val urlLoader = DownloadTaskHelper(0).build(registry) as UrlStreamLoader
        assertSame(built[Uri::class.java], uriLoader.loader)
        assertSame(built[RemoteUrl::class.java], urlLoader.loader)
        // Kind 4 rejects a plain string model.
        assertFalse(DownloadTaskHelper(4).accepts("text"))
    }

    /**
     * Writes a 9-byte HTTP/2 frame header: a zero byte plus a short give the 24-bit length, then
     * type, flags and the stream id as a 4-byte int.
     */
    private fun Buffer.frame(length: Int, type: Int, flags: Int, streamId: Int) =
        writeByte(0).writeShort(length).writeByte(type).writeByte(flags).writeInt(streamId)

    @Test
    fun continuationSourceReadsTheHeaderBlock() {
        // Trace: "ab" finishes the current block (left = 2), one padding byte is skipped (padding
        // = 1), then a CONTINUATION frame (type 9, END_HEADERS flag 4) on stream 3 supplies "cd",
        // giving "abcd".
        val frames = Buffer().writeUtf8("ab").writeByte(0).frame(2, 9, 4, 3).writeUtf8("cd")
        val source = Http2ContinuationSource(frames).apply { streamId = 3; left = 2; padding = 1 }
        assertEquals("abcd", source.buffer().readUtf8())
    }

    @Test
    fun continuationSourceRejectsOtherFrames() {
        // A type-1 frame where a continuation is expected, and a CONTINUATION frame on stream 5
        // while stream 3 is being read, must each fail with the given message.
        for ((frame, message) in listOf(Buffer().frame(0, 1, 4, 3) to "1 != TYPE_CONTINUATION", Buffer().frame(0, 9, 4, 5) to "TYPE_CONTINUATION streamId changed")) {
            val source = Http2ContinuationSource(frame).apply { streamId = 3 }
            assertEquals(message, assertThrows(java.io.IOException::class.java) { source.read(Buffer(), 10L) }.message)
        }
    }

    @Test
    fun numberAdapters() {
        val ints = IntegerTypeAdapter()
        val longs = LongTypeAdapter()
        assertNull(ints.fromJson("null"))
        assertEquals(7, ints.fromJson("7"))
        assertEquals(5L, longs.fromJson("5"))
        assertEquals("null", longs.toJson(null))
        // 4294967297 is 2^32 + 1, and the int conversion keeps only the low 32 bits, giving 1; for
        // longs, 1.9 truncates to 1.
        assertEquals("1", ints.toJson(4294967297L))
        assertEquals("1", longs.toJson(1.9))
        assertThrows(JsonSyntaxException::class.java) { ints.fromJson("\"x\"") }
        assertThrows(JsonSyntaxException::class.java) { longs.fromJson("\"x\"") }
    }

    @Test
    fun dateAdapterGivesTheDateBack() {
        val date = Date(5L)
        assertEquals(Date::class.java, DateAdapter.DATE_ADAPTER_FACTORY.adapterClass)
        // adapt returns the same Date instance rather than a copy.
        assertSame(date, DateAdapter.DATE_ADAPTER_FACTORY.adapt(date))
    }

    @Test
    fun kmsKeysInitializeConfigAndBind() {
        // Reading the template first must have run the Config initialization.
        val template = KmsEnvelopeAeadKeys.kmsEnvelopeAeadKeyTemplate
        assertTrue(Config.initialized)
        assertEquals(KeyTemplate("type.googleapis.com/google.crypto.tink.KmsEnvelopeAeadKey", KmsEnvelopeAeadKey::class.java, KeyType.SYMMETRIC), template)
        assertEquals(PrimitiveBinding(EnvelopeAeadKey::class.java, KmsEnvelopeAeadKey::class.java, ConstructorFunctions(11)), KmsEnvelopeAeadKeys.primitiveBinding)
    }

    @Test
    fun emojiFilterFollowsTheEnabledFlag() {
        val textView = TextView(RuntimeEnvironment.getApplication())
        val helper = EmojiTextHelper(textView)
        val other = InputFilter.AllCaps()
        // A global EmojiState must be installed before the filter can be added; the finally block
        // clears it so other tests see none.
        EmojiState.instance = EmojiState()
        try {
            helper.setEnabled(true)
            // Enabling twice still leaves exactly one emoji filter.
            helper.setEnabled(true)
            assertEquals(1, textView.filters.count { it is EmojiInputFilter })
            // getFilters appends the emoji filter after the filters passed in.
            assertTrue(helper.getFilters(arrayOf(other)).let { it.size == 2 && it[1] is EmojiInputFilter })
            helper.setEnabled(false)
            assertEquals(0, textView.filters.count { it is EmojiInputFilter })
        } finally {
            EmojiState.instance = null
        }
    }

    @Test
    fun emojiHelperWithoutEmojiState() {
        val textView = TextView(RuntimeEnvironment.getApplication())
        val helper = EmojiTextHelper(textView)
        // Without an EmojiState, setEnabled leaves the helper disabled, while setEnabledInternal
        // sets the flag but adds no filter.
        helper.setEnabled(true)
        assertFalse(helper.helper.enabled)
        helper.setEnabledInternal(true)
        assertTrue(helper.helper.enabled)
        assertEquals(0, textView.filters.size)
        val filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        // When disabled, the same array comes back unchanged.
        assertSame(filters, helper.getFilters(filters))
    }

    @Test
    fun forwardingCallbackReachesTheHost() {
        val seen = mutableListOf<String>()
        val host = object : ProgressDispatcher {
            override fun onProgressUpdate(percentage: Int) { seen += "progress $percentage" }
            override fun onStateChange(state: Int) { seen += "state $state" }
        }
        // Both calls reach the host, in the order they were made.
        ForwardingCallback(host).apply { onProgressUpdate(40); onStateChange(2) }
        assertEquals(listOf("progress 40", "state 2"), seen)
    }
}
