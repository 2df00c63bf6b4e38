/*
 * Streams the payload of an HTTP/2 header block that runs on through CONTINUATION frames, as an
 * okio Source over a BufferedSource. The fields describe the current frame, and read relies on
 * them. When left reaches zero, read skips the padding. It then stops if END_HEADERS was set, or
 * else parses the next 9-byte frame header into the same fields. Frames that change type or stream
 * id end the block with an error.
 */
package unnamed;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import okhttp3.internal.Util;
import okhttp3.internal.http2.Http2;
import okhttp3.internal.http2.Http2Reader;
import okio.Buffer;
import okio.BufferedSource;
import okio.Source;
import okio.Timeout;

public final class Http2ContinuationSource implements Source {
    public int length;
    public int flags;
    public int streamId;
    /**
     * Unread payload bytes of the current frame; zero means the next thing in the source is
     * padding and then a frame header.
     */
    public int left;
    public int padding;
    public final BufferedSource source;

    public Http2ContinuationSource(BufferedSource source) {
        this.source = source;
    }

    // Reads what is left of the current frame, then moves on to the next CONTINUATION frame of the same stream.
    @Override
    public final long read(Buffer sink, long byteCount) throws IOException {
        int previousStreamId;
        int nextStreamId;
        do {
            if (left != 0) {
                // Never reads past the current frame's remaining bytes, nor more than byteCount.
                long read = source.read(sink, Math.min(byteCount, left));
                if (read != -1L) {
                    this.left -= (int) read;
                    return read;
                }
                return -1L;
            }
            // Padding sits after the payload, so it is skipped only once left is zero; resetting
            // it keeps a later pass from skipping it again.
            source.skip(padding);
            padding = 0;
            // END_HEADERS: the header block is complete.
            if ((flags & Http2.FLAG_END_HEADERS) != 0) {
                return -1L;
            }
            previousStreamId = this.streamId;
            // The 24-bit length starts both counters for the new frame, so 0x000010 gives 16 bytes
            // to read.
            length = this.left = Util.readMedium(source);
            int type = source.readByte() & 0xff;
            flags = source.readByte() & 0xff;
            Logger logger = Http2Reader.Companion.getLogger();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(Http2.INSTANCE.frameLog(true, this.streamId, length, type, flags));
            }
            // Masks off the reserved high bit, since stream ids are 31 bits.
            nextStreamId = this.streamId = source.readInt() & 0x7fffffff;
            if (type != Http2.TYPE_CONTINUATION) {
                throw new IOException(type + " != TYPE_CONTINUATION");
            }
        } while (nextStreamId == previousStreamId);
        Failures.fail("TYPE_CONTINUATION streamId changed");
        return 0L;
    }

    @Override
    public final Timeout timeout() {
        return source.timeout();
    }

    @Override
    public final void close() {
    }
}
