package unnamed;

import java.net.ProtocolException;

/**
 * Continuation for ContinuationOwner.execute that records the resumed result before re-entering
 * it.
 */
public final class ResultContinuation extends c20 {
    public Object result;
    public int label;
    public final ContinuationOwner this$0;

    public ResultContinuation(ContinuationOwner continuationOwner, c20 continuation) {
        super(continuation);
        this.this$0 = continuationOwner;
    }

    @Override
    public final Object j(Object obj) throws ProtocolException {
        this.result = obj;
        // Setting the sign bit marks a resumption so execute can recognise this continuation; the
        // low bits still hold the state.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.execute(null, this);
    }
}
