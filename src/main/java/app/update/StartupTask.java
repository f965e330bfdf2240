package app.update;

import android.content.Context;

/**
 * Kind 0, on the main thread once the lazily started proxy is up: applies the override unless the
 * network has a system proxy.
 */
public final class StartupTask implements Runnable {
    public final Context context;
    public final int kind;

    public StartupTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        WebViewProxy.applyProxyOverride(WebViewProxy.isSystemProxyEnabled(context, null));
    }
}
