/*
 * Receives MediaCodec frame-rendered events and routes each presentation timestamp to the owning
 * CodecRenderer, either through the renderer's handler or by a direct call depending on the
 * Android API level.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

public final class FrameRenderListener implements MediaCodec.OnFrameRenderedListener {


    public final int variant;
    public final CodecRenderer owner;
    public FrameRenderListener(CodecHandle codecHandle, CodecRenderer codecRenderer, int variant) {
        this.variant = variant;
        owner = codecRenderer;
    }

    @Override
    public final void onFrameRendered(MediaCodec codec, long presentationTimeUs, long nanoTime) {
        switch (variant){
             case 0:
                 Handler handler0 = owner.handler;
                 if (Build.VERSION.SDK_INT < 30) {
                     // Below API 30 the 64-bit timestamp is split across the message's two int
                     // args, with the high 32 bits in arg1 and the low 32 bits in arg2; for
                     // example, 0x100000005 gives arg1 1 and arg2 5. The message is placed at the
                     // front of the queue, ahead of messages already pending.
                     handler0.sendMessageAtFrontOfQueue(Message.obtain(handler0, 0, (int) (presentationTimeUs >> 32), (int) presentationTimeUs));
                 }
                 else {
                     owner.handleFrameRendered(presentationTimeUs);
                 }
                break;
             default:
                 Handler handler = owner.handler;
                 if (Build.VERSION.SDK_INT < 30) {
                     handler.sendMessageAtFrontOfQueue(Message.obtain(handler, 0, (int) (presentationTimeUs >> 32), (int) presentationTimeUs));
                 }
                 else {
                     owner.handleFrameRendered(presentationTimeUs);
                 }
        }
    }
}
