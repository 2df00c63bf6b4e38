/*
 * Iterates a slice of a delegate sequence lazily, skipping the leading items on first use. For
 * example, startIndex 2 and endIndex 5 over a, b, c, d, e, f yield c, d, e.
 */
package unnamed

/** Skips [SubSequence.startIndex] items of the delegate, then yields items until [SubSequence.endIndex]. */
class SubSequenceIterator(private val sequence: SubSequence) : Iterator<Any?> {
    private val iterator = sequence.delegate.iterator()
    /**
     * Counts every delegate item consumed, skipped ones included, so it compares directly with
     * both indices.
     */
    private var position = 0

    private fun skip() {
        while (position < sequence.startIndex && iterator.hasNext()) {
            iterator.next()
            position++
        }
    }

    override fun hasNext(): Boolean {
        skip()
        return position < sequence.endIndex && iterator.hasNext()
    }

    override fun next(): Any? {
        skip()
        if (position >= sequence.endIndex) throw NoSuchElementException()
        position++
        return iterator.next()
    }
}
