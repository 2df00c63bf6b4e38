/*
 * Declares the single suspend call that a resumed continuation runs again.
 */
package unnamed

/** The caller's suspend operation that a [ResultContinuation] re-enters when resumed. */
interface ContinuationOwner {
    suspend fun execute(argument: Any?): Any?
}
