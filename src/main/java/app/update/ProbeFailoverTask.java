/*
 * Runs origin failover in two stages, with kind choosing the stage. The kind-0 stage builds
 * candidates from the allowed origins that have not failed, races them with
 * OriginProber.raceOrigins, falls back to rescueViaCloud, and records a winner in the prober under
 * its lock. It then hands the ManifestResult to runOnUiThread as a kind-1 task built by the other
 * constructor. That task loads the start URL on the new origin or shows the given notice, but only
 * while its generation token still equals the activity's requestSeq.
 */
package app.update;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import land.deepseek.app.MainActivity;

public final class ProbeFailoverTask implements Runnable {
    /**
     * 0 for the probe stage, 1 for the UI stage; only the constructors set it.
     */
    public final int kind;
    public final String actionLabel;
    public final String actionUrl;
    public final MainActivity activity;
    public final String body;
    /**
     * Request token captured when failover began, compared with requestSeq so stale results are
     * dropped.
     */
    public final int generation;
    public final int level;
    /**
     * A list of failed origin strings for kind 0, or the ManifestResult for kind 1.
     */
    public final Object payload;
    public final String tag;
    public final String title;

    public ProbeFailoverTask(MainActivity mainActivity, int generation, ManifestResult result, String title, String body, int notificationLevel, String tag, String actionLabel, String actionUrl) {
        this.kind = 1;
        this.activity = mainActivity;
        this.generation = generation;
        this.payload = result;
        this.title = title;
        this.body = body;
        this.level = notificationLevel;
        this.tag = tag;
        this.actionLabel = actionLabel;
        this.actionUrl = actionUrl;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                final MainActivity mainActivity = this.activity;
                ArrayList<String> failedOrigins = (ArrayList<String>) this.payload;
                int token = this.generation;
                String noticeTitle = this.title;
                String noticeBody = this.body;
                int notificationLevel = this.level;
                String noticeTag = this.tag;
                String noticeLabel = this.actionLabel;
                String noticeUrl = this.actionUrl;
                OriginProber originProber = mainActivity.originProber;
                originProber.getClass();
                LinkedHashSet<String> failedSet = new LinkedHashSet<>();
                Iterator<String> iterator = failedOrigins.iterator();
                while (iterator.hasNext()) {
                    // Each failed entry is normalized and kept only if allowed; the LinkedHashSet
                    // drops duplicates and keeps order.
                    String origin = SiteOriginPolicy.normalizeOrigin(iterator.next());
                    if (origin != null && originProber.config.isAllowedOrigin(origin)) {
                        failedSet.add(origin);
                    }
                }
                // Probe the origins that have not failed yet, falling back to the failed ones
                ArrayList<String> candidates = new ArrayList<>();
                for (String origin : (List<String>) originProber.config.getAllOrigins()) {
                    if (!failedSet.contains(origin)) {
                        candidates.add(origin);
                    }
                }
                // Example: with origins A and B and failed set {A}, candidates are [B]; with {A,
                // B} failed they fall back to [A, B]; if both are empty, the primary origin is
                // probed alone.
                if (candidates.isEmpty()) {
                    for (String origin : failedSet) {
                        if (!candidates.contains(origin)) {
                            candidates.add(origin);
                        }
                    }
                    if (candidates.isEmpty()) {
                        candidates.add(originProber.config.primaryOrigin);
                    }
                }
                long version = 0;
                // Bumping stateVersion makes this the newest probe and clears resolved and the
                // pending future, so an older probe that finishes later fails the version check
                // below.
                synchronized (originProber.lock) {
                    long nextVersion = originProber.stateVersion + 1;
                    originProber.stateVersion = nextVersion;
                    originProber.pendingFuture = null;
                    originProber.resolved = false;
                    version = nextVersion;
                }
                // Races the health path on every candidate; the result is used whether or not one
                // answered.
                ManifestResult raceOrigins = originProber.raceOrigins(originProber.healthPath, candidates);
                if (!raceOrigins.found) {
                    // Failed origins come first, then candidates, without duplicates.
                    LinkedHashSet<String> rescueSet = new LinkedHashSet<>(failedSet);
                    rescueSet.addAll(candidates);
                    ManifestResult rescueViaCloud = originProber.rescueViaCloud(rescueSet);
                    // A null rescue keeps the failed race result, whose elapsed time and url still
                    // go to the log.
                    if (rescueViaCloud != null) {
                        raceOrigins = rescueViaCloud;
                    }
                }
                if (raceOrigins.found) {
                    boolean applied = false;
                    synchronized (originProber.lock) {
                        // Only apply the result if no newer probe has started meanwhile
                        if (version == originProber.stateVersion) {
                            originProber.currentOrigin = raceOrigins.url;
                            originProber.resolved = true;
                            applied = true;
                        }
                    }
                    // Logged only when applied; a superseded result still goes to the UI stage
                    // below.
                    if (applied) {
                        OriginProber.logEvent(raceOrigins.elapsedMs, "failover", raceOrigins.url, "ERROR_FAILOVER");
                    }
                } else {
                    OriginProber.logEvent(raceOrigins.elapsedMs, "failover_failed", raceOrigins.url, "ALL_PROBES_FAILED");
                }
                // The UI stage gets the result even when nothing was found, so it can show the
                // notice.
                mainActivity.runOnUiThread(new ProbeFailoverTask(mainActivity, token, raceOrigins, noticeTitle, noticeBody, notificationLevel, noticeTag, noticeLabel, noticeUrl));
                return;
            default:
                final MainActivity mainActivity2 = this.activity;
                int token2 = this.generation;
                ManifestResult result = (ManifestResult) this.payload;
                String noticeTitle2 = this.title;
                String noticeBody2 = this.body;
                int notificationLevel2 = this.level;
                String noticeTag2 = this.tag;
                String noticeLabel2 = this.actionLabel;
                String noticeUrl2 = this.actionUrl;
                if (mainActivity2.isDestroyed()) {
                    return;
                }
                // Stale results are ignored: activity finishing, no WebView, or a token that no
                // longer matches requestSeq.
                if (!mainActivity2.isFinishing() && mainActivity2.webView != null && token2 == mainActivity2.requestSeq) {
                    // A found, allowed origin not yet in abandonedOrigins is loaded. Every other
                    // outcome shows the notice and resets state.
                    if (result.found && result.url != null && mainActivity2.originPolicy.isAllowedOrigin(result.url) && !mainActivity2.abandonedOrigins.contains(result.url)) {
                        mainActivity2.activeOrigin = result.url;
                        mainActivity2.prepareNavigation();
                        String buildUrl = mainActivity2.getStartUrl();
                        // lastLoadUrl is updated only for URLs that isAppUrl accepts.
                        if (MainActivity.isAppUrl(Uri.parse(buildUrl))) {
                            mainActivity2.lastLoadUrl = buildUrl;
                        }
                        // The URL is loaded even when isAppUrl rejects it; only lastLoadUrl stays
                        // unchanged then.
                        mainActivity2.webView.loadUrl(buildUrl);
                        return;
                    }
                    // Reached for a missed probe or a disallowed or abandoned origin: the notice
                    // is shown and abandonedOrigins is cleared.
                    MainActivity.showNotice(noticeTitle2, noticeBody2, notificationLevel2, noticeTag2, noticeLabel2, noticeUrl2);
                    mainActivity2.clearAbandonedOrigins();
                    return;
                }
                return;
        }
    }

    /**
     * Builds the kind-0 probe stage; the UI stage receives the same notice fields unchanged.
     */
    public ProbeFailoverTask(MainActivity mainActivity, ArrayList failedOrigins, int generation, String title, String body, int notificationLevel, String tag, String actionLabel, String actionUrl) {
        this.kind = 0;
        this.activity = mainActivity;
        this.payload = failedOrigins;
        this.generation = generation;
        this.title = title;
        this.body = body;
        this.level = notificationLevel;
        this.tag = tag;
        this.actionLabel = actionLabel;
        this.actionUrl = actionUrl;
    }
}
