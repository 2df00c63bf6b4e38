/*
 * Robolectric tests for media components. A forwarding timeline must mark the caller's holders as
 * placeholders after the wrapped timeline fills them. ID3 PRIV frames compare by owner and byte
 * contents. Frame-rendered callbacks are delivered directly or posted to the main looper,
 * depending on the variant and SDK level. DownloadTaskHelper's media helpers are checked for
 * seeking, extractor setup and serving a buffer.
 */
package unnamed

import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Looper
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @Test
    fun timelineFillsThenMarksTheCallersHolder() {
        // The base clears the flag, so a true flag afterward proves the wrapper sets it after
        // delegating and returns the caller's own holder.
        val base = object : BaseTimeline() {
            override fun getPeriod(index: Int, periodHolder: PeriodHolder, flag: Boolean) = periodHolder.apply { placeholder = false }
            override fun getWindow(index: Int, windowHolder: WindowHolder, offset: Long) = windowHolder.apply { isPlaceholder = false }
        }
        for (variant in 0..1) {
            val timeline = FlaggedForwardingTimeline(base, variant)
            val period = PeriodHolder()
            val window = WindowHolder()
            assertTrue(timeline.getPeriod(0, period, false) === period && period.placeholder)
            assertTrue(timeline.getWindow(0, window, 0L) === window && window.isPlaceholder)
        }
    }

    @Test
    fun privFramesCompareByOwnerAndBytes() {
        val frame = Id3PrivFrame("me", byteArrayOf(1, 2))
        assertEquals(frame, Id3PrivFrame("me", byteArrayOf(1, 2)))
        assertEquals(frame.hashCode(), Id3PrivFrame("me", byteArrayOf(1, 2)).hashCode())
        assertNotEquals(frame, Id3PrivFrame("you", byteArrayOf(1, 2)))
        assertNotEquals(frame, Id3PrivFrame("me", byteArrayOf(1, 3)))
        assertEquals("PRIV: owner=me", frame.toString())
    }

    @Test
    fun frameRenderedReachesTheRendererOnBothApiBranches() {
        val direct = CodecRenderer()
        // Variant 0 delivers at once; a value above 32 bits shows the timestamp is not truncated.
        FrameRenderListener(CodecHandle(), direct, 0).onFrameRendered(null, 0x100000005L, 0L)
        assertEquals(0x100000005L, direct.renderedTimeUs)
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 29 to reach the posting branch and is restored in finally, since it
        // is a static global.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            val posted = CodecRenderer()
            FrameRenderListener(CodecHandle(), posted, 1).onFrameRendered(null, 0x100000005L, 0L)
            // Until the main looper runs, the renderer still holds its initial -1.
            assertEquals(-1L, posted.renderedTimeUs)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0x100000005L, posted.renderedTimeUs)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun helperSeeksNothingAndServesTheBuffer() {
        val helper = DownloadTaskHelper(0)
        assertEquals(-1L, helper.read(object : MediaInput {}))
        assertEquals(-9223372036854775807L, (helper.createSeekIndex() as UnseekableIndex).durationUs)
        helper.startSeek(5L)
        helper.initExtractor(MediaExtractor(), ByteBuffer.wrap(byteArrayOf(1)))
        // initExtractor casts its source to ByteBuffer, so a String throws ClassCastException.
        assertThrows(ClassCastException::class.java) { helper.initExtractor(MediaExtractor(), "x") }
        // Robolectric's retriever shadow keeps no MediaDataSource, so capture it in a subclass.
        var source: MediaDataSource? = null
        // The override captures the data source so its reads can be checked directly.
        val retriever = object : MediaMetadataRetriever() {
            override fun setDataSource(dataSource: MediaDataSource) { source = dataSource }
        }
        helper.initRetriever(retriever, ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4)))
        val bytes = ByteArray(4)
        assertEquals(4L, source!!.size)
        // From position 2 only 2 of the 4 bytes remain, so 3 and 4 land at indices 1 and 2
        // although 8 were asked for.
        assertEquals(2, source!!.readAt(2L, bytes, 1, 8))
        assertArrayEquals(byteArrayOf(0, 3, 4, 0), bytes)
        // Reading at the end of the 4-byte source returns -1.
        assertEquals(-1, source!!.readAt(4L, bytes, 0, 1))
    }
}
