// Stand-in for androidx.core.view.ViewCompat (requestApplyInsets), under the shrunk name the app calls.
package layout;

import android.view.View;

public final class LayoutHelper {
    private LayoutHelper() {}

    /** Asks the framework to dispatch the window insets to the view again. */
    public static void requestLayoutUpdate(View view) {
        view.requestApplyInsets();
    }
}
