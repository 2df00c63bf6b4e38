// Stand-in for the video renderer that owns the codec (outside code): its handler turns message 0
// (the frame time split into arg1/arg2) back into the 64-bit time, and it records rendered times.
package unnamed

import android.os.Handler
import android.os.Looper

open class CodecRenderer {
    @JvmField var renderedTimeUs = -1L

    @JvmField val handler = Handler(Looper.getMainLooper()) { message ->
        if (message.what == 0) handleFrameRendered((message.arg1.toLong() shl 32) or (message.arg2.toLong() and 0xffffffffL))
        message.what == 0
    }

    fun handleFrameRendered(us: Long) {
        renderedTimeUs = us
    }
}
