/*
 * Collects process-wide telemetry: a bounded breadcrumb deque, JSON event lines, and error or
 * crash envelopes, all stored through eventStore and uploaded by maybeFlush. init builds the
 * single instance, installs CrashHandler as the default uncaught-exception handler (keeping the
 * old one) and the resolver's event sink, then queues exit-info work on the single telemetry
 * thread. attach sets the activity whose current origin receives uploads. sendEvent builds a line
 * with buildEvent and queues a SendEventTask in mode 1, which stores it and flushes unless
 * nextFlushAt or lastFlushAt throttle it. tryAcquire rate-limits noisy reports, and modeLock keeps
 * the render-mode fields consistent for buildEvent and snapshot.
 */
package app.update;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import app.web.support.WebAppSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import land.deepseek.app.MainActivity;
import telemetry.EnvelopeStore;

/**
 * The process-wide telemetry: breadcrumbs, event lines, error envelopes and crash capture, kept in
 * the event store and delivered to the current app origin's telemetry endpoints.
 */
public final class WebTelemetry {
    public static final String RELEASE = "land.deepseek.app@1.0.27+38";
    public static final String EVENTS_PATH = "/api/telemetry";
    public static final String ENVELOPE_PATH = "/glitchtip/envelope/";
    /**
     * addLog drops the oldest crumb once 30 are held, so the deque never grows past this size.
     */
    public static final int MAX_BREADCRUMBS = 30;
    /** Wait after a failed delivery before the next throttled flush. */
    public static final long RETRY_DELAY_MS = 60000L;

    /**
     * Written only inside the synchronized init; buildEvent reads it without a lock and leaves out
     * the process fields while it is still null.
     */
    public static volatile WebTelemetry instance;

    public final Context context;
    public final EnvelopeStore eventStore;
    public final ExecutorService executor;
    public final String launchId;
    /**
     * Guarded by its own monitor in addLog and copyBreadcrumbs; any other access must synchronize
     * on it too.
     */
    public final ArrayDeque<Breadcrumb> breadcrumbs = new ArrayDeque<>();
    /**
     * Long.MIN_VALUE means "never reported", which tryAcquire treats as open, so the first report
     * always passes.
     */
    public final AtomicLong lastWebErrorAt = new AtomicLong(Long.MIN_VALUE);
    public final AtomicLong lastInitOrDnsEventAt = new AtomicLong(Long.MIN_VALUE);
    /**
     * Guards modeResolved, softwareRender and renderMode together, so readers never see a mode
     * from one update paired with a flag from another.
     */
    public final Object modeLock = new Object();
    public Thread.UncaughtExceptionHandler previousExceptionHandler;
    public volatile String channel = "standard";
    public volatile String webViewPackage = "";
    public volatile String webViewVersion = "";
    public boolean modeResolved;
    public boolean softwareRender;
    public String renderMode = "auto";
    /**
     * Zero after a successful flush; after a failed one it holds elapsedRealtime plus
     * RETRY_DELAY_MS, and mode-1 tasks skip flushing until then.
     */
    public volatile long nextFlushAt;
    /**
     * Half of Long.MIN_VALUE keeps SendEventTask's now - lastFlushAt from overflowing: with now
     * 5000 the difference is about 2^62, so the first flush is not throttled, whereas
     * Long.MIN_VALUE itself would wrap negative and throttle forever.
     */
    public volatile long lastFlushAt = Long.MIN_VALUE / 2;
    /** The activity whose current origin receives the uploads. */
    public volatile WeakReference<MainActivity> activity = new WeakReference<>(null);

    public WebTelemetry(Context context) {
        this.context = context;
        this.eventStore = new EnvelopeStore(new File(context.getFilesDir(), "telemetry"));
        // One thread means stored events, envelope writes and flushes run in the order they were
        // queued, never concurrently.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        // A UUID string has 36 characters including four dashes, so the id is 32 hex characters.
        this.launchId = UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Starts telemetry once per process: crash capture, network events, and on the telemetry thread
     * the channel, WebView and exit-reason collection followed by a flush.
     */
    public static synchronized void init(Context context) {
        // A repeated call changes nothing; the check runs under the class lock, so two racing
        // callers cannot both build an instance.
        if (instance != null) {
            return;
        }
        // The instance keeps the application context when one exists, not the caller's context.
        WebTelemetry telemetry = new WebTelemetry(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        // Read before the new handler is set; otherwise the saved handler would be CrashHandler
        // itself.
        telemetry.previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(telemetry));
        DohResolver.eventSink = new NetworkLogger(telemetry);
        // Published only after the handler and sink are in place; ExitInfoTask kind 0 then runs on
        // the telemetry thread.
        instance = telemetry;
        telemetry.executor.execute(new ExitInfoTask(telemetry, 0));
    }

    /** Uploads go to this activity's current origin; also delivers what earlier runs left. */
    public void attach(MainActivity mainActivity) {
        // Held weakly; once the activity is collected, maybeFlush finds no origin and sends
        // nothing.
        activity = new WeakReference<>(mainActivity);
        executor.execute(new ExitInfoTask(this, 1));
    }

    /**
     * Lets at most one caller through per minIntervalMs for one gate. The first call always passes.
     */
    public static boolean tryAcquire(AtomicLong gate, long now, long minIntervalMs) {
        // Compare-and-set loop: with gate 1000 and a 5000 ms interval, now 4000 gives 3000 < 5000
        // and fails, while now 6500 swaps 1000 for 6500 and passes. If another thread changes the
        // gate between get and compareAndSet, the loop reads it again.
        while (true) {
            long last = gate.get();
            if (last != Long.MIN_VALUE && now - last < minIntervalMs) {
                return false;
            }
            if (gate.compareAndSet(last, now)) {
                return true;
            }
        }
    }

    public void addLog(String category, String message, String level) {
        Breadcrumb crumb = new Breadcrumb(System.currentTimeMillis(), category, message, level);
        synchronized (breadcrumbs) {
            // Example: with 30 crumbs held, a 31st removes the oldest first, keeping the count at
            // 30.
            if (breadcrumbs.size() >= MAX_BREADCRUMBS) {
                breadcrumbs.removeFirst();
            }
            breadcrumbs.addLast(crumb);
        }
    }

    public ArrayList<Breadcrumb> copyBreadcrumbs() {
        synchronized (breadcrumbs) {
            return new ArrayList<>(breadcrumbs);
        }
    }

    public void setWebInfo(String packageName, String version) {
        webViewPackage = packageName == null ? "" : packageName;
        webViewVersion = version == null ? "" : version;
    }

    /** Records the render mode now in force; the startup guess no longer overwrites it. */
    public void recordRenderMode(String mode) {
        // Computed before taking modeLock, so the lock covers only the three assignments.
        boolean software = WebViewCompat.decideRenderMode(context, "main", webViewPackage, webViewVersion, null).software;
        synchronized (modeLock) {
            renderMode = AppHelpers.normalizeRenderMode(mode);
            softwareRender = software;
            modeResolved = true;
        }
    }

    /** One event line with the process context, or null if the name is unusable. */
    public static String buildEvent(String name, long timestampMs, String route, String stage, String outcome,
                                    String code, Integer status, Long durationMs, Integer attempt, String errorType,
                                    String path, String message, String origin, String detail) {
        // A name that sanitizes to empty yields null, and sendEvent then queues nothing.
        String safeName = LogRedactor.sanitizeTag(64, name);
        if (safeName.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(256).append('{');
        boolean[] first = {false};
        LogRedactor.appendStringIfPresent(sb, first, "name", safeName);
        LogRedactor.appendLong(sb, first, "ts", timestampMs);
        LogRedactor.appendStringIfPresent(sb, first, "route", LogRedactor.sanitizeRoutePath(route));
        LogRedactor.appendStringIfPresent(sb, first, "stage", LogRedactor.sanitizeTag(64, stage));
        LogRedactor.appendStringIfPresent(sb, first, "outcome", LogRedactor.sanitizeTag(32, outcome));
        LogRedactor.appendStringIfPresent(sb, first, "code", LogRedactor.sanitizeTag(64, code));
        // status, duration_ms and attempt appear only when the boxed value is non-null; zero is
        // still written.
        if (status != null) {
            LogRedactor.appendLong(sb, first, "status", status);
        }
        if (durationMs != null) {
            LogRedactor.appendLong(sb, first, "duration_ms", durationMs);
        }
        if (attempt != null) {
            LogRedactor.appendLong(sb, first, "attempt", attempt);
        }
        LogRedactor.appendStringIfPresent(sb, first, "error_type", LogRedactor.sanitizeTag(64, errorType));
        LogRedactor.appendStringIfPresent(sb, first, "path", LogRedactor.sanitizeRoutePath(path));
        LogRedactor.appendStringIfPresent(sb, first, "message", LogRedactor.redactSensitive(240, message));
        LogRedactor.appendStringIfPresent(sb, first, "origin", LogRedactor.sanitizeTag(96, origin));
        LogRedactor.appendStringIfPresent(sb, first, "detail", LogRedactor.redactSensitive(160, detail));
        LogRedactor.appendStringIfPresent(sb, first, "release", RELEASE);
        LogRedactor.appendLong(sb, first, "api_level", Build.VERSION.SDK_INT);
        // instance is read once into a local, so every process field comes from the same object.
        WebTelemetry telemetry = instance;
        if (telemetry != null) {
            LogRedactor.appendStringIfPresent(sb, first, "launch_id", telemetry.launchId);
            LogRedactor.appendStringIfPresent(sb, first, "channel", telemetry.channel);
            LogRedactor.appendStringIfPresent(sb, first, "webview_version", LogRedactor.sanitizeTag(48, telemetry.webViewVersion));
            // Read under the same lock recordRenderMode writes under, so render_mode and
            // software_render always match.
            synchronized (telemetry.modeLock) {
                LogRedactor.appendStringIfPresent(sb, first, "render_mode", telemetry.renderMode);
                LogRedactor.appendBoolean(sb, first, "software_render", telemetry.softwareRender);
            }
        }
        return sb.append('}').toString();
    }

    public void sendEvent(String name, String route, String stage, String outcome, String code, Integer status,
                          Long durationMs, Integer attempt, String errorType, String path, String message) {
        String line = buildEvent(name, System.currentTimeMillis(), route, stage, outcome, code, status, durationMs,
            attempt, errorType, path, message, null, null);
        if (line != null) {
            // Mode 1 stores the line and flushes only when not throttled.
            executor.execute(new SendEventTask(this, line, 1));
        }
    }

    /** Writes an error envelope (with the breadcrumbs so far) on the telemetry thread. */
    public void reportEvent(String type, String message, String mechanism, LinkedHashMap tags) {
        // The snapshot and breadcrumbs are taken on the calling thread, so crumbs added later are
        // not in this envelope; a null tags map becomes an empty one.
        executor.execute(new EnvelopeWriteTask(this, snapshot(), type, message, mechanism, copyBreadcrumbs(),
            tags != null ? tags : new LinkedHashMap(), System.currentTimeMillis()));
    }

    /** The device and app context for an envelope. */
    public DeviceReport snapshot() {
        boolean software;
        // Only softwareRender needs the lock here; the other fields read are volatile or final.
        synchronized (modeLock) {
            software = softwareRender;
        }
        return new DeviceReport(RELEASE, "38", "production", channel, Build.VERSION.SDK_INT, webViewVersion,
            software, "", launchId, "", webViewPackage, null);
    }

    /** Called on the dying thread: the crash envelope is written before the process ends. */
    public void writeCrashEnvelope(Throwable error) {
        // Runs on the calling thread instead of the executor; a null or empty envelope is not
        // written.
        String envelope = WebAppSupport.buildCrashEnvelope(null, snapshot(), error, copyBreadcrumbs(),
            new LinkedHashMap(), System.currentTimeMillis());
        if (envelope != null && !envelope.isEmpty()) {
            eventStore.writeEnvelope(envelope);
        }
    }

    /** Sub-resource failures of app pages, at most one per 5 s (shared with console errors). */
    public void onSubResourceError(int status, String stage, String code, String path, String description) {
        addLog("network", stage + " " + code + " " + LogRedactor.sanitizeRoutePath(path), "warning");
        // The breadcrumb is always added, even when the 5 s gate holds back the event.
        if (tryAcquire(lastWebErrorAt, SystemClock.elapsedRealtime(), 5000L)) {
            sendEvent("webview.subresource_error", null, stage, "error", code, status, null, null,
                "SubResourceError", path, description);
        }
    }

    /** A WebView that cannot be constructed, at most one report per 10 s. */
    public void onWebViewInitError(String mode, Throwable error) {
        String type = error == null ? "Throwable" : error.getClass().getSimpleName();
        String message = "init_failed mode=" + mode + " " + type;
        addLog("webview", message, "error");
        // When the 10 s gate is closed, neither the event nor the envelope is sent; only the
        // breadcrumb remains.
        if (!tryAcquire(lastInitOrDnsEventAt, SystemClock.elapsedRealtime(), 10000L)) {
            return;
        }
        sendEvent("webview.init_error", null, mode, "failed", "WEBVIEW_INIT", null, null, null, type, null,
            error == null ? null : error.getMessage());
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put("webview_mode", mode);
        reportEvent("WebViewInitError", message, "webview_init", tags);
    }

    public void onRenderGone(String where, boolean crashed, int rendererPriority, String stage) {
        String code = crashed ? "RENDER_CRASH" : "RENDER_KILLED";
        addLog("webview", "render_gone " + where + " " + code + " priority=" + rendererPriority + " stage=" + stage, "error");
        // Not rate-limited; rendererPriority travels in the status field.
        sendEvent("webview.render_gone", null, where, stage, code, rendererPriority, null, null,
            crashed ? "RenderProcessCrash" : "RenderProcessKilled", null, null);
    }

    /**
     * Delivers stored event lines to the origin's /api/telemetry and stored envelopes to its
     * /glitchtip/ endpoint, removing what was accepted. Runs on the telemetry thread. Without an
     * activity (so without an origin) nothing is sent and nothing is throttled.
     */
    public void maybeFlush() {
        MainActivity mainActivity = activity.get();
        // No activity or no usable origin returns before lastFlushAt is touched, so the next event
        // is not throttled.
        String origin = mainActivity == null ? null : SiteOriginPolicy.normalizeHttpsOrigin(mainActivity.currentOrigin());
        if (origin == null || origin.isEmpty()) {
            return;
        }
        // Set before sending, so a failed attempt also starts the 3000 ms window in SendEventTask.
        lastFlushAt = SystemClock.elapsedRealtime();
        try {
            // Batches of at most 100: 230 stored lines go out as 100, 100 and 30. A batch is
            // removed only after its post returns; a throw leaves it stored for the next flush.
            List<String> lines = eventStore.peekEvents(100);
            while (!lines.isEmpty()) {
                post(origin + EVENTS_PATH, "application/json",
                    ("{\"events\":[" + String.join(",", lines) + "]}").getBytes(StandardCharsets.UTF_8));
                eventStore.removeEvents(lines.size());
                lines = eventStore.peekEvents(100);
            }
            // Each envelope file is deleted only after its post succeeds; files after a failing
            // one stay for later.
            for (File file : eventStore.listEnvelopes()) {
                post(origin + ENVELOPE_PATH, "application/x-sentry-envelope", Files.readAllBytes(file.toPath()));
                file.delete();
            }
            // Reached only when every batch and envelope went through, which clears the retry
            // wait.
            nextFlushAt = 0L;
        } catch (IOException e) {
            // Any IOException stops this pass and postpones throttled flushes by 60 s.
            nextFlushAt = SystemClock.elapsedRealtime() + RETRY_DELAY_MS;
        }
    }

    /** Throws EnvelopeException when the site does not accept the body. */
    private static void post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx answer fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // The body length is known, so it is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as accepted: 201 passes, 302 or 500 throws.
            if (code < 200 || code >= 300) {
                throw new EnvelopeException();
            }
            try (InputStream in = connection.getInputStream()) {
                // The response body is read past and closed before the connection is released.
                in.skip(Long.MAX_VALUE);
            }
        } finally {
            // Runs on success and on every throw.
            connection.disconnect();
        }
    }
}
