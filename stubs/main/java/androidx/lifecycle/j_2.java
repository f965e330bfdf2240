// Stand-in for androidx.lifecycle.LifecycleOwner (shrunk name j_2): the owner passed to observers
// as the source of an event.
package androidx.lifecycle;

public interface j_2 {
}
