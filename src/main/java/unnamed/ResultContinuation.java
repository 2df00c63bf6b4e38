/*
 * Coroutine continuation that records the resumed result and re-enters its owner's execute method
 * with itself.
 */
package unnamed;

import java.net.ProtocolException;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResultContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final ContinuationOwner owner;

    public ResultContinuation(ContinuationOwner continuationOwner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = continuationOwner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit of label, which is the coroutine state-machine marker for a resumed
        // call, before this continuation is passed back.
        this.label |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
