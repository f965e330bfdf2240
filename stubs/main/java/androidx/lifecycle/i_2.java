// Stand-in for androidx.lifecycle.LifecycleEventObserver (shrunk name i_2): receives each
// lifecycle event of the owner it is registered with.
package androidx.lifecycle;

public interface i_2 {
    void a(j_2 source, g_2 event);
}
