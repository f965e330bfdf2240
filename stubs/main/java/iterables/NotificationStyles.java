// Stand-in for kotlin.sequences.Sequence: something that hands out an iterator.
package iterables;

import java.util.Iterator;

public interface NotificationStyles {
    Iterator iterator();
}
