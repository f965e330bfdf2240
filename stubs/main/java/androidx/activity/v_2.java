// Stand-in for androidx.activity.OnBackPressedCallback (shrunk name v_2): a back handler added to
// the dispatcher w; the dispatcher calls the last added one that is enabled.
package androidx.activity;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class v_2 {
    public boolean enabled;
    /** The handles (app.update.BridgeMessage) that remove this callback from a dispatcher. */
    public final CopyOnWriteArrayList<Object> cancellables = new CopyOnWriteArrayList<>();
    /** Set by the dispatcher while this callback is added: refreshes its enabled-callback state. */
    public kotlin.jvm.functions.Function0 enabledChangedCallback;

    public v_2(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabledChangedCallback != null) {
            enabledChangedCallback.invoke();
        }
    }

    public abstract void handleOnBackPressed();
}
