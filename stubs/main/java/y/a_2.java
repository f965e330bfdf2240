// Stand-in for kotlin.collections.ArrayDeque (shrunk name y.a_2), a list that grows at both ends.
package y;

import java.util.ArrayList;

public final class a_2<E> extends ArrayList<E> {
}
