/*
 * Provides coroutine helpers for the Java code. They cover a fresh CompletableDeferred that
 * carries a block's result, merging of contexts, and Job-only coroutines. EagerJobCoroutine is
 * only an AbstractCoroutine with a chosen active state. LazyJobCoroutine builds its block's
 * continuation when it is constructed and runs it only once the job is started.
 */
@file:OptIn(InternalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * CoroutineContext.plus keeps the right-hand element when keys clash. So an element in added, such
 * as a dispatcher, replaces the one in context.
 */
object CoroutineSupport {
    /** The signal a started block completes with its result (see SignalLambda). */
    @JvmStatic
    fun newSignal(): CompletableDeferred<Any?> = CompletableDeferred()

    /**
     * The context for a coroutine: added on top of context. isNew tells it is for a new coroutine;
     * that only matters for copyable thread-context elements, which this project does not use.
     */
    @JvmStatic
    fun combineContext(context: CoroutineContext, added: CoroutineContext, isNew: Boolean): CoroutineContext = context + added
}

/** A coroutine that is only a Job: it returns nothing and has no parent unless its context has one. */
abstract class JobCoroutine(context: CoroutineContext, active: Boolean) : AbstractCoroutine<Unit>(context, true, active)

class EagerJobCoroutine(context: CoroutineContext, active: Boolean) : JobCoroutine(context, active)

/** Created inactive: block first runs, on the context's dispatcher, when the job is started. */
class LazyJobCoroutine(context: CoroutineContext, block: suspend JobCoroutine.() -> Unit) : JobCoroutine(context, false) {
    /**
     * The block gets this coroutine as both its receiver and its completion, so when the block
     * returns or throws, the coroutine completes with that outcome. Creating the continuation runs
     * none of the block.
     */
    private val continuation: Continuation<Unit> = block.createCoroutine(this, this)

    /**
     * AbstractCoroutine calls this once, when the inactive job is first started. The resume then
     * runs the block from its beginning.
     */
    override fun onStart() = continuation.resume(Unit)
}
