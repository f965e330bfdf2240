package app.update;

/**
 * On the main thread after a network event (kind 1: a network became available, kind 0: its link
 * properties changed): when the system proxy came or went, the override is applied or dropped.
 */
public final class SystemProxyChangeTask implements Runnable {
    public final int kind;
    public final boolean systemProxySelected;

    public SystemProxyChangeTask(int kind, boolean systemProxySelected) {
        this.kind = kind;
        this.systemProxySelected = systemProxySelected;
    }

    @Override
    public void run() {
        boolean changed;
        synchronized (WebViewProxy.lock) {
            changed = WebViewProxy.initialized && !WebViewProxy.lazyPending && WebViewProxy.proxyServer != null
                    && WebViewProxy.systemProxyActive != systemProxySelected;
        }
        if (changed) {
            WebViewProxy.applyProxyOverride(systemProxySelected);
        }
    }
}
