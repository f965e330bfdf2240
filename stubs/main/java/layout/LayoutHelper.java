// Stand-in for androidx.core.view.ViewCompat (requestApplyInsets), under the name the app calls. The
// real ViewCompat cannot load here: its class init reads androidx.core.R$id, which no build step makes.
package layout;

import android.view.View;

public final class LayoutHelper {
    private LayoutHelper() {}

    /** Asks the framework to dispatch the window insets to the view again. */
    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
