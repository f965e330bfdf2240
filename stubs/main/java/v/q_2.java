// Stand-in for androidx.webkit's ProxyController (shrunk name v.q_2). It records the override it is
// given (and forgets it when cleared), where a test or the start example can read it, and calls the
// listener on the executor.
package v;

import java.util.concurrent.Executor;

import app.update.ProxyOverrideConfig;

import webinternal.WebViewFeatureInternal;

public final class q_2 {
    /** The override in force; null until one is set. */
    public volatile ProxyOverrideConfig override;

    /** ProxyController.getInstance(): throws when the proxy override is not supported. */
    public static q_2 b() {
        if (!u.b_2.isSupported("PROXY_OVERRIDE")) {
            throw WebViewFeatureInternal.getUnsupportedOperationException();
        }
        return u.b_2.a;
    }

    /** setProxyOverride: the listener runs on the executor once the override is in force. */
    public void e(ProxyOverrideConfig config, Executor executor, Runnable listener) {
        override = config;
        executor.execute(listener);
    }

    /** clearProxyOverride: the override is forgotten, and the listener runs on the executor. */
    public void clearProxyOverride(Executor executor, Runnable listener) {
        override = null;
        executor.execute(listener);
    }
}
