// Stand-in for androidx.lifecycle.Lifecycle.Event (shrunk name g_2): the events a lifecycle
// registry hands to its observers.
package androidx.lifecycle;

public enum g_2 {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY
}
