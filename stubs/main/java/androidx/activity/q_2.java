// Stand-in for androidx.activity.FullyDrawnReporter (shrunk name q_2): its lock and whether the
// activity has reported itself fully drawn.
package androidx.activity;

public final class q_2 {
    public final Object a = new Object();
    public boolean b;
}
