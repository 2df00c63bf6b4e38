/*
 * Adapts ContinuationImpl for the Java suspend lambdas by swapping the argument order of create.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Base of the Java suspend lambdas: a lambda that the coroutine runtime starts overrides
 * create(completion, value), which builds the instance that runs the body; the runtime reaches it
 * through create(value, completion).
 */
public abstract class SuspendLambda extends ContinuationImpl {
    public SuspendLambda(int arity, Continuation completion) {
        super(completion);
    }

    public Continuation create(Continuation completion, Object value) {
        // Reached only when a subclass that the runtime starts has not overridden create.
        throw new UnsupportedOperationException("create(completion, value) has not been overridden");
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Final, so subclasses cannot skip the swap.
        return create(completion, value);
    }
}
