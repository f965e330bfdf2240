// Stand-in for androidx.lifecycle.Lifecycle.State (shrunk name h_2): the states of a lifecycle,
// in the order the owner goes up through them.
package androidx.lifecycle;

public enum h_2 {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
