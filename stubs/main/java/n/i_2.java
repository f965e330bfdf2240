// Stand-in for androidx.core.view.ViewCompat (shrunk name n.i_2): the static int the caller reads
// to make sure the class is initialised, and the insets listener that takes an n.c_2.
package n;

import android.view.View;

public final class i_2 {
    public static int a;

    /** Hands the view's window insets to the listener as an n.w; null removes the listener. */
    public static void setOnApplyWindowInsetsListener(View view, c_2 listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> listener.a(v, new w(insets)).toWindowInsets(insets));
    }
}
