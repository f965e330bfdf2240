// Stand-in for androidx.lifecycle.ViewModelStore (shrunk name x_2): the view models an activity
// keeps, by key.
package androidx.lifecycle;

import java.util.LinkedHashMap;

public final class x_2 {
    public final LinkedHashMap<String, u_2> a = new LinkedHashMap<>();
}
