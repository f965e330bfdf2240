// Stand-in for androidx.lifecycle.LifecycleRegistry (shrunk name l_2): holds the owner's current
// state and moves every observer to it one step at a time, handing it each event on the way.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class l_2 {
    public h_2 c = h_2.INITIALIZED;
    private final j_2 owner;
    /** Each observer with the state it has been brought to, in the order they were added. */
    private final LinkedHashMap<i_2, h_2> observers = new LinkedHashMap<>();

    public l_2(j_2 owner) {
        this.owner = owner;
    }

    /** Adds an observer and brings it up to the current state at once. */
    public void a(i_2 observer) {
        if (observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, c == h_2.DESTROYED ? h_2.DESTROYED : h_2.INITIALIZED);
        sync(observer);
    }

    public void removeObserver(i_2 observer) {
        observers.remove(observer);
    }

    /** Moves the registry to the state after the event, then every observer with it. */
    public void handleLifecycleEvent(g_2 event) {
        c = stateAfter(event);
        ArrayList<i_2> order = new ArrayList<>(observers.keySet());
        if (isDownward(event)) {
            // Going down, the last observer added hears the event first.
            for (int i = order.size() - 1; i >= 0; i--) {
                sync(order.get(i));
            }
        } else {
            for (i_2 observer : order) {
                sync(observer);
            }
        }
    }

    private void sync(i_2 observer) {
        while (true) {
            h_2 state = observers.get(observer);
            // An observer that removed itself while handling an event gets no more events.
            if (state == null || state == c) {
                return;
            }
            g_2 event = state.compareTo(c) < 0 ? eventUpFrom(state) : eventDownFrom(state);
            observers.put(observer, stateAfter(event));
            observer.a(owner, event);
        }
    }

    private static boolean isDownward(g_2 event) {
        return event == g_2.ON_PAUSE || event == g_2.ON_STOP || event == g_2.ON_DESTROY;
    }

    private static h_2 stateAfter(g_2 event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return h_2.CREATED;
            case ON_START:
            case ON_PAUSE:
                return h_2.STARTED;
            case ON_RESUME:
                return h_2.RESUMED;
            default:
                return h_2.DESTROYED;
        }
    }

    private static g_2 eventUpFrom(h_2 state) {
        switch (state) {
            case CREATED:
                return g_2.ON_START;
            case STARTED:
                return g_2.ON_RESUME;
            default:
                return g_2.ON_CREATE;
        }
    }

    private static g_2 eventDownFrom(h_2 state) {
        switch (state) {
            case RESUMED:
                return g_2.ON_PAUSE;
            case STARTED:
                return g_2.ON_STOP;
            default:
                return g_2.ON_DESTROY;
        }
    }
}
