// Stand-in for androidx.activity.OnBackPressedDispatcher (shrunk name w): hands a back press to the
// last added enabled callback, or else to the fallback (the activity's own back handling). From
// API 33 it keeps a system OnBackInvokedCallback registered while any callback is enabled.
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.update.BridgeMessage;

public final class w {
    private final Runnable fallback;
    public final kotlin.collections.ArrayDeque<v_2> b = new kotlin.collections.ArrayDeque<>();
    /** The callback a back gesture in progress belongs to; null when none is in progress. */
    public v_2 c;
    /** The window's dispatcher, set by f_2 on ON_CREATE (API 33 and later). */
    public OnBackInvokedDispatcher e;
    /** Whether any added callback is enabled. */
    public boolean g;
    private OnBackInvokedCallback invokedCallback;
    private boolean invokedCallbackRegistered;

    public w(Runnable fallback) {
        this.fallback = fallback;
    }

    /** Adds a callback; the returned handle's unregister() removes it again. */
    public BridgeMessage addCallback(v_2 callback) {
        b.add(callback);
        BridgeMessage handle = new BridgeMessage(this, callback);
        callback.cancellables.add(handle);
        updateEnabledCallbacks();
        callback.enabledChangedCallback = () -> {
            updateEnabledCallbacks();
            return null;
        };
        return handle;
    }

    public void onBackPressed() {
        v_2 callback = c;
        c = null;
        for (int i = b.size() - 1; callback == null && i >= 0; i--) {
            if (b.get(i).enabled) {
                callback = b.get(i);
            }
        }
        if (callback != null) {
            callback.handleOnBackPressed();
            return;
        }
        fallback.run();
    }

    private void updateEnabledCallbacks() {
        boolean hadEnabled = g;
        boolean hasEnabled = false;
        for (v_2 callback : b) {
            hasEnabled |= callback.enabled;
        }
        g = hasEnabled;
        if (hasEnabled != hadEnabled) {
            d(hasEnabled);
        }
    }

    /** Registers or unregisters the system back callback to match shouldBeRegistered. */
    public void d(boolean shouldBeRegistered) {
        OnBackInvokedDispatcher dispatcher = e;
        if (dispatcher == null || Build.VERSION.SDK_INT < 33) {
            return;
        }
        if (invokedCallback == null) {
            invokedCallback = this::onBackPressed;
        }
        if (shouldBeRegistered && !invokedCallbackRegistered) {
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, invokedCallback);
            invokedCallbackRegistered = true;
        } else if (!shouldBeRegistered && invokedCallbackRegistered) {
            dispatcher.unregisterOnBackInvokedCallback(invokedCallback);
            invokedCallbackRegistered = false;
        }
    }
}
