// Stand-in for androidx.core.view.ViewCompat.UnhandledKeyEventManager (shrunk name n.h_2): the
// per-view record of captured keys that ViewCompat keeps in a view tag below API 28.
package n;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class h_2 {
    /** Views that have unhandled-key listeners attached (sViewsWithListeners). */
    public static final ArrayList<WeakReference<View>> d = new ArrayList<>();

    /** Views along the dispatch path that hold listeners (mViewsContainingListeners). */
    public WeakHashMap<View, Boolean> a;
    /** Key codes captured on ACTION_DOWN and the view that took them (mCapturedKeys). */
    public SparseArray<WeakReference<View>> b;
    /** The last event seen before the hierarchy (mLastDispatchedPreViewKeyEvent). */
    public WeakReference<KeyEvent> c;
}
