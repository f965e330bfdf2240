// Stand-in for androidx.savedstate.SavedStateRegistry (shrunk name q.d_2): whether it is attached
// to its owner's lifecycle, and whether saving state is allowed (true between ON_START and ON_STOP).
package q;

public final class d_2 {
    public boolean b;
    public boolean started;
}
