// Stand-in for the iterator of the kotlin sequence iterables.IterableWrapper. Nothing in the app
// iterates that sequence, and its element function (iterables.RecordHolder) has no body, so the
// iterator yields no elements.
package iterables;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class WrappedIterator implements Iterator {
    public final IterableWrapper sequence;

    public WrappedIterator(IterableWrapper sequence) {
        this.sequence = sequence;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }
}
