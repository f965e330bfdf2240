package app.update;

import java.net.Proxy;
import java.util.LinkedHashSet;
import java.util.List;

import land.deepseek.app.MainActivity;

/**
 * The update code's access to the activity's origin policy and origin prober, and the proxy its
 * connections use.
 */
public final class NetworkSettings {
    private NetworkSettings() {
    }

    public static SiteOriginPolicy originPolicy(MainActivity activity) {
        return activity.originPolicy;
    }

    public static OriginProber originProber(MainActivity activity) {
        return activity.originProber;
    }

    /**
     * Connections to the app's service hosts go through the local DNS proxy while it runs (so they
     * resolve over DoH like the WebView's); everything else goes direct.
     */
    public static Proxy proxyFor(String url) {
        LocalDnsProxy server;
        synchronized (WebViewProxy.lock) {
            server = WebViewProxy.proxyServer;
        }
        try {
            String host = java.net.URI.create(url).getHost();
            if (server != null && server.isOpen() && host != null && server.resolver.isKnownHost(host)) {
                return new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress("127.0.0.1", server.serverSocket.getLocalPort()));
            }
        } catch (RuntimeException ignored) {
            // an unparsable URL goes direct
        }
        return Proxy.NO_PROXY;
    }

    /**
     * Keeps a manifest's fallback origins as dynamic origins: the same rules as the stored list
     * (strict subdomains of the allowed domains, not fixed, at most 16), newest first, and persisted
     * in the format the policy reads back.
     */
    public static void applyOrigins(MainActivity activity, List<String> fallbackOrigins) {
        SiteOriginPolicy policy = activity.originPolicy;
        if (policy == null || policy.builtIn) return;
        String serialized;
        synchronized (policy.stateLock) {
            LinkedHashSet<String> merged = new LinkedHashSet<>();
            for (String raw : fallbackOrigins) {
                String origin = SiteOriginPolicy.normalizeOrigin(raw);
                if (origin != null && SiteOriginPolicy.isAllowedCustomHost(SiteOriginPolicy.hostOf(origin))
                        && !policy.fixedOrigins.contains(origin)) merged.add(origin);
            }
            for (Object existing : policy.dynamicOrigins) merged.add((String) existing);
            policy.dynamicOrigins.clear();
            for (String origin : merged) {
                if (policy.dynamicOrigins.size() >= 16) break;
                policy.dynamicOrigins.add(origin);
            }
            serialized = policy.serialize();
        }
        activity.getSharedPreferences("deepseek_site_origins", 0).edit()
                .putString("dynamic_site_origins", serialized).apply();
    }
}
