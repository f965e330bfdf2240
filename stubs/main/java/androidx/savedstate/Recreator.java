// Stand-in for androidx.savedstate.Recreator: on the owner's ON_CREATE it recreates the components
// that asked to be rebuilt after a restart, then stops observing. Nothing registers such a
// component here, so it only removes itself.
package androidx.savedstate;

import androidx.activity.p_2;
import androidx.lifecycle.g_2;
import androidx.lifecycle.i_2;
import androidx.lifecycle.j_2;

public final class Recreator implements i_2 {
    private final p_2 owner;

    public Recreator(p_2 owner) {
        this.owner = owner;
    }

    @Override
    public void a(j_2 source, g_2 event) {
        if (event != g_2.ON_CREATE) {
            throw new AssertionError("Next event must be ON_CREATE");
        }
        owner.a.removeObserver(this);
    }
}
