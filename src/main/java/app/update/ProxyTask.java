/*
 * Runnable whose mode picks one WebView proxy or cookie chore, with shared state kept in
 * WebViewProxy statics guarded by WebViewProxy.lock. Mode 0 flushes cookies, modes 1 and 3 create
 * a LocalDnsProxy over the origin store, mode 2 does nothing and serves as a completion callback,
 * and any other mode applies the WebView proxy override pointing at the local server's port.
 */
package app.update;

import android.content.Context;
import android.webkit.CookieManager;

public final class ProxyTask implements Runnable {
    public final int mode;

    public ProxyTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        LocalDnsProxy localDnsProxy = null;
        // Stays 1 only while every proxy precondition checked in the default branch holds.
        int matchedOverride = 1;
        switch (mode) {
            case 0:
                try {
                    CookieManager.getInstance().flush();
                    return;
                } catch (Throwable e) {
                    return;
                }
            case 1:
                try {
                    // A failed constructor leaves localDnsProxy null, and the ProxyServerTask is
                    // still posted to the main handler with that null value.
                    localDnsProxy = new LocalDnsProxy(WebViewProxy.getOriginStore());
                } catch (Exception e) {
                }
                WebViewProxy.mainHandler.post(new ProxyServerTask(localDnsProxy, 1));
                return;
            case 2:
                return;
            case 3:
                try {
                    localDnsProxy = new LocalDnsProxy(WebViewProxy.getOriginStore());
                } catch (Exception e2) {
                }
                Context context;
                synchronized (WebViewProxy.lock) {
                    // The new proxy is published under the lock even when null, and lazyPending is
                    // cleared either way; startup is posted only when a proxy exists.
                    WebViewProxy.proxyServer = localDnsProxy;
                    WebViewProxy.lazyPending = false;
                    context = WebViewProxy.appContext;
                }
                if (localDnsProxy != null) {
                    WebViewProxy.mainHandler.post(new StartupTask(context, 0));
                }
                return;
            default:
                LocalDnsProxy localDnsProxy2;
                synchronized (WebViewProxy.lock) {
                    localDnsProxy2 = WebViewProxy.proxyServer;
                    // The override applies only when initialized, no system proxy is active, the
                    // override is enabled, and the local proxy exists and is open.
                    if (!WebViewProxy.initialized
                        || WebViewProxy.systemProxyActive
                        || !WebViewProxy.overrideActive
                        || localDnsProxy2 == null
                        || !localDnsProxy2.isOpen()) {
                        matchedOverride = 0;
                    }
                }
                // Both feature names must also pass u.b_2.isSupported. Any exception while applying the
                // override is swallowed.
                if (matchedOverride == 0
                    || !u.b_2.isSupported("PROXY_OVERRIDE")
                    || !u.b_2.isSupported("PROXY_OVERRIDE_REVERSE_BYPASS")) {
                    return;
                }
                try {
                    // The config is built from the local server socket's port, and completion is
                    // delivered through the main handler to a mode-2 task, which does nothing; any
                    // exception ends the run quietly.
                    ProxyOverrideConfig proxyConfig = WebViewProxy.buildProxyConfig(localDnsProxy2.serverSocket.getLocalPort());
                    v.q_2.b();
                    u.b_2.a.e(
                        proxyConfig,
                        WebViewProxy.mainHandler::post,
                        new ProxyTask(2));
                    return;
                } catch (Exception e3) {
                    return;
                }
        }
    }
}
