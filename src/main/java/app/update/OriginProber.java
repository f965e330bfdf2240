package app.update;

import android.content.Context;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Picks the app origin to use. Origins are probed in parallel (one OriginProbeTask each); the
 * first healthy one wins. When every origin fails, extra origins are looked up in a DNS TXT record
 * over DoH ("cloud" origins), kept in the origin policy and raced.
 */
public final class OriginProber {
    /** Numbers the "origin-prober-N" threads of every prober. */
    public static final AtomicInteger threadCounter = new AtomicInteger(0);
    /** The TXT record that lists extra origins (https origins or bare hosts, comma/space separated). */
    public static final String CLOUD_RECORD = "_origins.mainsite.example";
    /** How long a race waits for a healthy origin. */
    public static final long RACE_TIMEOUT_MS = 10000L;

    public final SiteOriginPolicy config;
    public final Object lock = new Object();
    /** Bumped by each failover; a probe result is adopted only if it has not changed meanwhile. */
    public long stateVersion;
    /** The stateVersion the pending start-origin probe was started under. */
    public long pendingProbeVersion;
    public CompletableFuture pendingFuture;
    public boolean resolved;
    public String currentOrigin;
    /** Probed on each origin: a healthy origin answers GET origin + healthPath with a 2xx status. */
    public final String healthPath = "/";
    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(4));

    public OriginProber(Context context) {
        this.config = SiteOriginPolicy.createDefault(new SiteOriginStore(context));
        this.currentOrigin = config.primaryOrigin;
    }

    /**
     * The start origin: the adopted one once resolved (unless force), else the first healthy origin
     * of the policy, else the primary origin (found = false).
     */
    public ManifestResult resolveOrigin(boolean force) {
        long version;
        synchronized (lock) {
            if (resolved && !force) {
                return new ManifestResult(currentOrigin, true, !currentOrigin.equals(config.primaryOrigin), 0, Collections.emptyList());
            }
            version = stateVersion;
        }
        ManifestResult race = raceOrigins(healthPath, config.getAllOrigins());
        if (!race.found) {
            return new ManifestResult(config.primaryOrigin, false, false, race.elapsedMs, Collections.emptyList());
        }
        synchronized (lock) {
            if (version == stateVersion) {
                currentOrigin = race.url;
                resolved = true;
            }
        }
        return new ManifestResult(race.url, true, !race.url.equals(config.primaryOrigin), race.elapsedMs, Collections.emptyList());
    }

    /** Adopts an allowed origin the main WebView is on as the resolved current origin. */
    public void adoptOrigin(String origin) {
        synchronized (lock) {
            currentOrigin = origin;
            resolved = true;
        }
    }

    /**
     * Probes origin + path on every origin at once. url is the first healthy origin (null when
     * none), the 4th value the elapsed milliseconds.
     */
    public ManifestResult raceOrigins(String path, List origins) {
        long start = SystemClock.elapsedRealtime();
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (Object origin : origins) {
            String normalized = SiteOriginPolicy.normalizeOrigin((String) origin);
            if (normalized != null) {
                unique.add(normalized);
            }
        }
        if (unique.isEmpty()) {
            return new ManifestResult(null, false, false, 0, Collections.emptyList());
        }
        int count = unique.size();
        List results = Collections.synchronizedList(new ArrayList());
        Object raceLock = new Object();
        int[] remaining = {count};
        boolean[] found = {false};
        TaggedValue[] winner = new TaggedValue[1];
        CountDownLatch foundLatch = new CountDownLatch(1);
        CountDownLatch doneLatch = new CountDownLatch(1);
        CountDownLatch finishedLatch = new CountDownLatch(count);
        for (String origin : unique) {
            executor.execute(new OriginProbeTask(this, origin, path, Collections.emptySet(), results, raceLock,
                    remaining, found, winner, foundLatch, doneLatch, finishedLatch));
        }
        try {
            doneLatch.await(RACE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        TaggedValue best;
        synchronized (raceLock) {
            best = winner[0];
        }
        ArrayList<String> healthy = new ArrayList<>();
        synchronized (results) {
            for (Object item : results) {
                TaggedValue probe = (TaggedValue) item;
                if (probe.flag) {
                    healthy.add((String) probe.value);
                }
            }
        }
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - start);
        return best == null
                ? new ManifestResult(null, false, false, elapsed, healthy)
                : new ManifestResult((String) best.value, true, false, elapsed, healthy);
    }

    /** One probe: GET origin + path; flag = a 2xx answer. Excluded names are not probed. */
    public TaggedValue probeOrigin(String origin, String path, Set excluded) {
        if (excluded != null && excluded.contains(origin)) {
            return new TaggedValue(origin, false);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(origin + path).toURL().openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            return new TaggedValue(origin, status >= 200 && status < 300);
        } catch (Exception e) {
            return new TaggedValue(origin, false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Looks up CLOUD_RECORD over DoH. New origins (not in tried) are kept as cloud origins of the
     * policy, persisted, taught to the resolver and raced. Null when the lookup gives nothing new.
     */
    public ManifestResult rescueViaCloud(Set tried) {
        if (config.builtIn) {
            return null;
        }
        LoadResult lookup = lookupCloudOrigins();
        if (!lookup.success) {
            return null;
        }
        ArrayList<String> fresh = new ArrayList<>();
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        String serialized = null;
        synchronized (config.stateLock) {
            boolean changed = false;
            for (String item : lookup.items) {
                String origin = SiteOriginPolicy.normalizeCloudOrigin(item);
                if (origin == null || origin.equals(config.primaryOrigin) || tried.contains(origin) || fresh.contains(origin)) {
                    continue;
                }
                if (!config.cloudOrigins.contains(origin)) {
                    if (config.cloudOrigins.size() >= 16) {
                        continue;
                    }
                    config.cloudOrigins.add(origin);
                    changed = true;
                }
                fresh.add(origin);
                hosts.add(SiteOriginPolicy.hostOf(origin));
            }
            if (changed && config.originStore != null) {
                serialized = config.serialize();
            }
        }
        if (serialized != null) {
            try {
                config.originStore.context.getSharedPreferences("deepseek_site_origins", Context.MODE_PRIVATE).edit().putString("dynamic_site_origins", serialized).apply();
            } catch (RuntimeException ignored) {
                // the origins still count for this process
            }
        }
        if (fresh.isEmpty()) {
            return null;
        }
        DohResolver.learnHosts(hosts);
        return raceOrigins(healthPath, fresh);
    }

    /** The TXT entries of CLOUD_RECORD from the first DoH server that answers. */
    public static LoadResult lookupCloudOrigins() {
        byte[] query = DohResolver.buildQuery(DohResolver.queryIdCounter.getAndIncrement() & 65535, CLOUD_RECORD, 16);
        for (Object endpoint : DohResolver.DOH_ENDPOINTS) {
            try {
                ArrayList<String> items = new ArrayList<>();
                for (Object record : DohResolver.parseTxtRecords(DohTransport.postDnsQuery((String) endpoint, query))) {
                    items.addAll(SiteOriginPolicy.splitList((String) record));
                }
                if (!items.isEmpty()) {
                    return new LoadResult(true, false, items);
                }
            } catch (Exception ignored) {
                // try the next server
            }
        }
        return new LoadResult(false, false, Collections.emptyList());
    }

    /** Reports a probe outcome to the network event sink, when there is one. */
    public static void logEvent(long elapsedMs, String status, String url, String reason) {
        NetworkLogger sink = DohResolver.eventSink;
        if (sink != null) {
            try {
                sink.logOriginProbe(elapsedMs, url, reason, status);
            } catch (RuntimeException ignored) {
                // telemetry never breaks probing
            }
        }
    }
}
