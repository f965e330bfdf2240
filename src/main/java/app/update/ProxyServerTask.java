package app.update;

/**
 * Kind 1, on the main thread: installs a rebuilt local proxy in place of the old one and
 * re-applies the override on its port. A failed rebuild (null) keeps the old proxy.
 */
public final class ProxyServerTask implements Runnable {
    public final LocalDnsProxy proxy;
    public final int kind;

    public ProxyServerTask(LocalDnsProxy proxy, int kind) {
        this.proxy = proxy;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (proxy == null) {
            WebViewProxy.logProxyState("rebuild", "PROXY_START_FAILED", 0L);
            return;
        }
        LocalDnsProxy previous;
        synchronized (WebViewProxy.lock) {
            previous = WebViewProxy.proxyServer;
            WebViewProxy.proxyServer = proxy;
        }
        if (previous != null && previous != proxy) {
            previous.close();
        }
        new ProxyTask(4).run();
    }
}
