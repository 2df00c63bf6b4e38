/*
 * A lazy view of the delegate's elements from startIndex inclusive to endIndex exclusive, iterated
 * by SubSequenceIterator. The constructor rejects negative bounds and an end before the start.
 * take and drop return narrowed views over the same delegate instead of wrapping this one.
 */
package unnamed;

import java.util.Iterator;

import kotlin.sequences.DropTakeSequence;
import kotlin.sequences.SequencesKt;
import kotlin.sequences.Sequence;

public final class SubSequence implements Sequence, DropTakeSequence {
    public final Sequence delegate;
    public final int startIndex;
    public final int endIndex;

    public SubSequence(Sequence sequence, int start, int end) {
        this.delegate = sequence;
        this.startIndex = start;
        this.endIndex = end;
        if (start < 0) {
            Checks.failArgument(Concat.prefixed(start, "startIndex should be non-negative, but is "));
        }
        if (end < 0) {
            Checks.failArgument(Concat.prefixed(end, "endIndex should be non-negative, but is "));
        }
        if (end < start) {
            Checks.failArgument(Messages.twoValues(end, start, "endIndex should be not less than startIndex, but was ", " < "));
        }
    }

    @Override
    public Iterator iterator() {
        return new SubSequenceIterator(this);
    }

    @Override
    public Sequence take(int count) {
        // With start 2 and end 5 (three elements), take(2) gives the range 2 to 4, and take(3) or
        // more returns this.
        return count >= this.endIndex - this.startIndex ? this : new SubSequence(this.delegate, this.startIndex, count + this.startIndex);
    }

    @Override
    public Sequence drop(int count) {
        // With start 2 and end 5, drop(1) gives the range 3 to 5, and drop(3) or more gives an
        // empty sequence.
        return count >= this.endIndex - this.startIndex ? SequencesKt.emptySequence() : new SubSequence(this.delegate, this.startIndex + count, this.endIndex);
    }
}
