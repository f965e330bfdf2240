// Stand-in for androidx.savedstate.Recreator: on the owner's ON_CREATE it recreates the components
// that asked to be rebuilt after a restart, then stops observing. Nothing registers such a
// component here, so it only removes itself.
package androidx.savedstate;

import androidx.activity.p_2;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class Recreator implements LifecycleEventObserver {
    private final p_2 owner;

    public Recreator(p_2 owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event != Lifecycle.Event.ON_CREATE) {
            throw new AssertionError("Next event must be ON_CREATE");
        }
        owner.a.removeObserver(this);
    }
}
