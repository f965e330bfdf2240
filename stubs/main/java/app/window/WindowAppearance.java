// Stand-in for androidx.core.view.WindowCompat (its API 30 path), under the shrunk name the app calls.
package app.window;

import android.view.Window;

public final class WindowAppearance {
    private WindowAppearance() {}

    /** API 30 and later: whether the decor view fits the content inside the system bars. */
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
