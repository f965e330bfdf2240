package app.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.i_2;
import androidx.activity.o_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of the WebView proxy override. The local CONNECT proxy is started lazily on the first
 * runWhenReady; the override (app hosts through 127.0.0.1:port) is applied unless a system proxy
 * is set. Tasks given to runWhenReady wait until the override is applied or has timed out.
 */
public final class WebViewProxy {
    /** How long the override may take before the waiting tasks run anyway. */
    public static final long OVERRIDE_TIMEOUT_MS = 3000L;

    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Network activeNetwork;
    public static LocalDnsProxy proxyServer;
    /** The lazy start is scheduled and the proxy not built yet. */
    public static boolean lazyPending;
    public static Context appContext;
    public static boolean initialized;
    public static boolean systemProxyActive;
    /** The override is wanted (applied, or being applied) on the current proxy. */
    public static boolean overrideActive;
    /** elapsedRealtime when the override was last requested. */
    public static long overrideRequestedAt;
    /** The override was applied or timed out since the start; runWhenReady runs tasks at once. */
    public static boolean ready;
    public static SiteOriginStore originStore;
    public static final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(2));

    private WebViewProxy() {
    }

    public static SiteOriginStore getOriginStore() {
        synchronized (lock) {
            if (originStore == null && appContext != null) {
                originStore = new SiteOriginStore(appContext);
            }
            return originStore;
        }
    }

    /**
     * Runs the task once the override is in place (or timed out); the first call starts the local
     * proxy and the network tracking. A null task only starts them.
     */
    public static void runWhenReady(Context context, Runnable task) {
        boolean start = false;
        boolean runNow = false;
        Context app;
        synchronized (lock) {
            if (appContext == null && context != null) {
                appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }
            app = appContext;
            if (!initialized) {
                initialized = true;
                lazyPending = true;
                start = true;
            }
            if (task != null) {
                if (ready) {
                    runNow = true;
                } else {
                    pendingTasks.add(task);
                }
            }
        }
        if (start) {
            try {
                ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.registerDefaultNetworkCallback(new ConnectivityCallback(2, app));
                }
            } catch (RuntimeException ignored) {
                // no network tracking: the override still follows the state read at start
            }
            executor.execute(new ProxyTask(3));
        }
        if (runNow) {
            // The override is re-applied (the caches may just have been cleared), then the task runs.
            mainHandler.post(new o_2(app, task, 9));
        }
    }

    /** Runs and forgets the waiting tasks. */
    public static void flushPending() {
        ArrayList<Runnable> tasks;
        synchronized (lock) {
            ready = true;
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /** Forgets the resolver's cached answers, so the next connections resolve afresh. */
    public static void clearProxyCaches() {
        LocalDnsProxy server;
        synchronized (lock) {
            server = proxyServer;
        }
        if (server != null) {
            server.resolver.lookupCache.clear();
        }
    }

    /** After a network change: a new proxy is built and the override re-applied on it. */
    public static void resetProxyState() {
        synchronized (lock) {
            if (!initialized || lazyPending) {
                return;
            }
        }
        executor.execute(new ProxyTask(1));
    }

    /** Whether the user's network has an HTTP proxy (from lp, else from the system default). */
    public static boolean isSystemProxyEnabled(Context context, LinkProperties lp) {
        try {
            if (lp != null) {
                return lp.getHttpProxy() != null;
            }
            if (context == null) {
                return false;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            if (cm.getDefaultProxy() != null) {
                return true;
            }
            Network network = cm.getActiveNetwork();
            LinkProperties active = network == null ? null : cm.getLinkProperties(network);
            return active != null && active.getHttpProxy() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** https traffic of the app's hosts (reverse bypass) goes through 127.0.0.1:port. */
    public static ProxyOverrideConfig buildProxyConfig(int port) {
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        hosts.addAll(SiteOriginPolicy.createDefault(getOriginStore()).getAllowedHosts());
        hosts.addAll(DohResolver.PINNED_HOSTS.keySet());
        hosts.addAll(DohResolver.learnedHosts.keySet());
        hosts.addAll(DohResolver.bootstrapHosts.keySet());
        return new ProxyOverrideConfig("127.0.0.1:" + port, "https", new ArrayList<>(hosts), true);
    }

    /**
     * Applies the override on the main thread, unless a system proxy is set or the WebView has no
     * override support; the waiting tasks run when the WebView confirms it or after the timeout.
     * With a system proxy (or no open local proxy) the override is dropped before they run.
     */
    public static void applyProxyOverride(boolean systemProxy) {
        LocalDnsProxy server;
        synchronized (lock) {
            systemProxyActive = systemProxy;
            server = proxyServer;
        }
        boolean supported = u.b_2.isSupported("PROXY_OVERRIDE");
        if (systemProxy || server == null || !server.isOpen() || !supported) {
            synchronized (lock) {
                overrideActive = false;
            }
            logProxyState(systemProxy ? "system_proxy" : server == null ? "no_proxy" : "unsupported", "SKIPPED", 0L);
            if (supported) {
                u.b_2.a.clearProxyOverride(mainHandler::post, WebViewProxy::flushPending);
            } else {
                flushPending();
            }
            return;
        }
        boolean reverse = u.b_2.isSupported("PROXY_OVERRIDE_REVERSE_BYPASS");
        ProxyOverrideConfig config = buildProxyConfig(server.serverSocket.getLocalPort());
        if (!reverse) {
            // Without reverse bypass every https connection goes through the local proxy.
            config = new ProxyOverrideConfig(config.proxyUrl, "https", Collections.<String>emptyList(), false);
        }
        AtomicBoolean done = new AtomicBoolean(false);
        i_2 timeout = new i_2(5, done);
        synchronized (lock) {
            overrideActive = true;
            overrideRequestedAt = SystemClock.elapsedRealtime();
        }
        mainHandler.postDelayed(timeout, OVERRIDE_TIMEOUT_MS);
        try {
            u.b_2.a.e(config, mainHandler::post, new ProxyOverrideAppliedTask(timeout, done, reverse));
        } catch (RuntimeException e) {
            mainHandler.removeCallbacks(timeout);
            synchronized (lock) {
                overrideActive = false;
            }
            if (done.compareAndSet(false, true)) {
                logProxyState("failed", "OVERRIDE_FAILED", Math.max(0L, SystemClock.elapsedRealtime() - overrideRequestedAt));
                flushPending();
            }
        }
    }

    public static void logProxyState(String mode, String code, long elapsedMs) {
        WebTelemetry telemetry = WebTelemetry.instance;
        if (telemetry == null) {
            return;
        }
        try {
            telemetry.addLog("network", "proxy " + mode + " " + code + " " + elapsedMs + "ms", "OK".equals(code) ? "info" : "warning");
            telemetry.sendEvent("net.proxy_override", null, "proxy", mode, code, null, elapsedMs, null, null, null, null);
        } catch (RuntimeException ignored) {
            // telemetry never breaks the proxy
        }
    }
}
