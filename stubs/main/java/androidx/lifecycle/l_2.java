// Stand-in for androidx.lifecycle.LifecycleRegistry (shrunk name l_2; the real one lies in the
// lifecycle-runtime AAR): holds the owner's current state and moves every observer to it one step at
// a time, handing it each event on the way.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class l_2 extends Lifecycle {
    public Lifecycle.State c = Lifecycle.State.INITIALIZED;
    private final LifecycleOwner owner;
    /** Each observer with the state it has been brought to, in the order they were added. */
    private final LinkedHashMap<LifecycleEventObserver, Lifecycle.State> observers = new LinkedHashMap<>();

    public l_2(LifecycleOwner owner) {
        this.owner = owner;
    }

    /** Adds an observer and brings it up to the current state at once. */
    public void a(LifecycleEventObserver observer) {
        if (observers.containsKey(observer)) {
            return;
        }
        observers.put(observer, c == Lifecycle.State.DESTROYED ? Lifecycle.State.DESTROYED : Lifecycle.State.INITIALIZED);
        sync(observer);
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        a((LifecycleEventObserver) observer);
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public Lifecycle.State getCurrentState() {
        return c;
    }

    /** Moves the registry to the state after the event, then every observer with it. */
    public void handleLifecycleEvent(Lifecycle.Event event) {
        c = stateAfter(event);
        ArrayList<LifecycleEventObserver> order = new ArrayList<>(observers.keySet());
        if (isDownward(event)) {
            // Going down, the last observer added hears the event first.
            for (int i = order.size() - 1; i >= 0; i--) {
                sync(order.get(i));
            }
        } else {
            for (LifecycleEventObserver observer : order) {
                sync(observer);
            }
        }
    }

    private void sync(LifecycleEventObserver observer) {
        while (true) {
            Lifecycle.State state = observers.get(observer);
            // An observer that removed itself while handling an event gets no more events.
            if (state == null || state == c) {
                return;
            }
            Lifecycle.Event event = state.compareTo(c) < 0 ? eventUpFrom(state) : eventDownFrom(state);
            observers.put(observer, stateAfter(event));
            observer.onStateChanged(owner, event);
        }
    }

    private static boolean isDownward(Lifecycle.Event event) {
        return event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY;
    }

    private static Lifecycle.State stateAfter(Lifecycle.Event event) {
        switch (event) {
            case ON_CREATE:
            case ON_STOP:
                return Lifecycle.State.CREATED;
            case ON_START:
            case ON_PAUSE:
                return Lifecycle.State.STARTED;
            case ON_RESUME:
                return Lifecycle.State.RESUMED;
            default:
                return Lifecycle.State.DESTROYED;
        }
    }

    private static Lifecycle.Event eventUpFrom(Lifecycle.State state) {
        switch (state) {
            case CREATED:
                return Lifecycle.Event.ON_START;
            case STARTED:
                return Lifecycle.Event.ON_RESUME;
            default:
                return Lifecycle.Event.ON_CREATE;
        }
    }

    private static Lifecycle.Event eventDownFrom(Lifecycle.State state) {
        switch (state) {
            case RESUMED:
                return Lifecycle.Event.ON_PAUSE;
            case STARTED:
                return Lifecycle.Event.ON_STOP;
            default:
                return Lifecycle.Event.ON_DESTROY;
        }
    }
}
