/*
 * Kotlin Sequence over a RecordHolder. Each iterator() call returns a new WrappedIterator bound to
 * this wrapper.
 */
package iterables;

import java.util.Iterator;
import kotlin.sequences.Sequence;

public final class IterableWrapper implements Sequence {

    public final RecordHolder holder;

    public IterableWrapper(RecordHolder holder) {

        this.holder = holder;
    }


    @Override
    public final Iterator iterator() {
        return new WrappedIterator(this);
    }
}
