/*
 * Supplies timeline forwarding and a MediaDataSource that serves an in-memory ByteBuffer to
 * Android's media extractor and metadata retriever. ByteBufferMediaSource treats the buffer's
 * limit as the end of the data and reports reads past it as -1. It reads through a duplicate of
 * the buffer, so the shared buffer's position stays as it was.
 */
package unnamed

import android.media.MediaDataSource
import java.nio.ByteBuffer

/** A timeline the caller supplies; it fills the holders it is given and returns them. */
abstract class BaseTimeline {
    abstract fun getPeriod(index: Int, periodHolder: PeriodHolder, flag: Boolean): PeriodHolder
    abstract fun getWindow(index: Int, windowHolder: WindowHolder, offset: Long): WindowHolder
}

/** Forwards to the wrapped timeline. */
open class TimelineWrapper(@JvmField val timeline: BaseTimeline) : BaseTimeline() {
    override fun getPeriod(index: Int, periodHolder: PeriodHolder, flag: Boolean) = timeline.getPeriod(index, periodHolder, flag)
    override fun getWindow(index: Int, windowHolder: WindowHolder, offset: Long) = timeline.getWindow(index, windowHolder, offset)
}

class PeriodHolder {
    @JvmField var placeholder = false
}

class WindowHolder {
    @JvmField var isPlaceholder = false
}

abstract class Id3Frame(@JvmField val id: String)

object HashUtils {
    /**
     * Adds the value's hash to base before multiplying. With base 1, multiplier 31 and a value
     * that hashes to 5, the result is (1 + 5) * 31 = 186.
     */
    @JvmStatic
    fun mix(base: Int, multiplier: Int, value: Any) = (base + value.hashCode()) * multiplier
}

class CodecHandle

interface MediaInput

interface SeekIndex

class UnseekableIndex(@JvmField val durationUs: Long) : SeekIndex

/** Serves the bytes of [buffer] (from 0 to its limit) to a media extractor or retriever. */
class ByteBufferMediaSource(@JvmField val kind: Int, @JvmField val buffer: ByteBuffer) : MediaDataSource() {
    override fun readAt(position: Long, dest: ByteArray, offset: Int, size: Int): Int {
        // At or past the end, -1 tells the extractor that no more data is available.
        if (position >= buffer.limit()) return -1
        // Clamps the count to what is left. With limit 100, position 90 and size 32, 10 bytes are
        // read.
        val count = minOf(size.toLong(), buffer.limit() - position).toInt()
        // The duplicate shares the bytes but has its own position, so only the copy's position
        // moves.
        buffer.duplicate().apply { position(position.toInt()) }.get(dest, offset, count)
        return count
    }

    override fun getSize() = buffer.limit().toLong()

    /**
     * There is nothing to release here: the buffer remains with whoever passed it in.
     */
    override fun close() {}
}
