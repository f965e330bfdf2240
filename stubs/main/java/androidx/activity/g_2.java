// Stand-in for androidx.activity.ComponentActivity.Api33Impl (shrunk name g_2).
package androidx.activity;

import android.window.OnBackInvokedDispatcher;

public final class g_2 {
    private g_2() {}

    public static OnBackInvokedDispatcher a(p_2 activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
