/*
 * Manages the app's self-update flow: it checks for a newer release, downloads and verifies the
 * APK, and hands the file to the system installer. Public entry points run on the main thread and
 * push network and file work onto a single-thread executor, so checks and downloads never overlap.
 * Workers send UI updates back through mainHandler. The shared `checking` flag marks a check or
 * download in flight and makes other entry points back off. `cancelFlag` and `abortFlag` let the
 * UI stop or pause a running download. Every state change is written into `statusJson` and
 * forwarded to `statusListener`, so a listener can follow the flow as it happens.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.web.support.WebAppSupport;
import land.deepseek.app.MainActivity;
import land.deepseek.app.R;

import org.json.JSONObject;

public final class UpdateManager {
    /**
     * Name of the SharedPreferences file that holds the last successful check time and the Wi-Fi
     * auto-download switch.
     */
    private static final String PREFS = "app-updates";
    private static final String CHECKED = "checked";
    private static final String WIFI_AUTO_DOWNLOAD = "wifi_auto_download";
    /**
     * Floor on the free space needed for an automatic download: 200 MiB (209,715,200 bytes).
     * shouldAutoDownload raises it to three times the APK size when that is larger.
     */
    private static final long AUTO_DOWNLOAD_MIN_FREE_BYTES = 200L * 1024L * 1024L;
    /**
     * Automatic checks are skipped for six hours after the last successful check, which is read
     * from the CHECKED preference.
     */
    private static final long CHECK_VISIBLE_INTERVAL_MILLIS = 6L * 60L * 60L * 1000L;
    /**
     * Automatic checks are also skipped for one minute after any automatic attempt, whether or not
     * it succeeded, so repeated triggers cannot hammer the server.
     */
    private static final long CHECK_FAILURE_BACKOFF_MILLIS = 60L * 1000L;
    /**
     * scheduleAutoDownload waits six seconds before it runs its scheduled UpdateTask.
     */
    private static final long AUTO_DOWNLOAD_DIALOG_DELAY_MILLIS = 6_000L;
    /**
     * scheduleAutoDownload does nothing for fifteen minutes after lastPromptMillis.
     */
    private static final long PROMPT_REPEAT_INTERVAL_MILLIS = 15L * 60L * 1000L;
    /**
     * Progress throttling: a new percentage is published at once only when it has risen by at
     * least two points since the last publish.
     */
    private static final int AUTO_DOWNLOAD_PROGRESS_PERCENT_STEP = 2;
    /**
     * When the percentage has risen by less than the step, it is still published if at least 250
     * ms have passed since the last publish.
     */
    private static final long AUTO_DOWNLOAD_PROGRESS_MIN_INTERVAL_MILLIS = 250L;

    /**
     * Every UI change and every listener call is posted through this main-looper handler, so
     * worker code never touches views directly.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one worker thread exists, so an update check and a download queued one after the other
     * run in order and never in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set to stop a download for good. The worker checks it before each attempt and after every
     * buffer read, then throws CancellationException, and the partial file is deleted.
     */
    public final AtomicBoolean cancelFlag = new AtomicBoolean();
    /**
     * Pauses only silent downloads. When the worker finds it set while silentDownloading is true,
     * it throws DownloadPausedException and keeps the partial file. It is also set here when the
     * device leaves unmetered Wi-Fi.
     */
    public final AtomicBoolean abortFlag = new AtomicBoolean();

    public final MainActivity activity;
    public final BooleanSupplier nativeDialogEnabled;
    public final ActivityEventConsumer progressListener;
    public final ActivityEventConsumer statusListener;

    /**
     * Busy flag for checks and downloads alike. checkForUpdate and startDownload set it, and while
     * it is true those entry points back off instead of starting new work.
     */
    public boolean checking;
    /**
     * Holds the time of the last automatic check only. Manual checks leave it untouched, so they
     * never push back the one-minute backoff.
     */
    public long lastCheckAttempt;
    public volatile boolean visible;
    /**
     * True while a download runs without a dialog. resumeDownload clears it to make the running
     * download visible, and the worker reads it on every buffer to decide whether to publish
     * progress.
     */
    public volatile boolean silentDownloading;
    /**
     * The update known from the last check. openFromConfigButton, scheduleAutoDownload and
     * openBrowserDownload read it.
     */
    public volatile UpdateInfo pendingUpdate;
    /**
     * The update that is being downloaded, or was downloaded last. startDownload sets it, and
     * resumeDownload prefers it over pendingUpdate.
     */
    public volatile UpdateInfo pendingInfo;
    /**
     * Last published status payload. An empty value makes status() build an idle payload instead.
     */
    public volatile String statusJson = "";
    public volatile int downloadProgress;
    public volatile long downloadedBytes;
    /**
     * When not null, this value decides whether auto-download is allowed, in place of the
     * per-release allowAutoDownload flag.
     */
    public volatile Boolean wifiAutoOverride;
    public long lastPromptMillis;
    /**
     * The delayed task from scheduleAutoDownload, kept so cancelScheduledCheck can remove it from
     * the handler.
     */
    public UpdateTask scheduledTask;
    public AlertDialog dialog;
    public String versionName;
    public File apkFile;
    /**
     * A value of 1 means "resolve the level from the version codes". Any other value is used
     * directly as the support mode.
     */
    public volatile int updateLevel = 1;
    public volatile boolean previewActive;
    public volatile String resolvedTrack = "";
    public volatile long checkedAt;
    public volatile boolean destroyed;
    public boolean suppressed;
    public StatusSource statusSource;

    public UpdateManager(MainActivity activity, StopCondition nativeDialogEnabled,
                         ActivityEventConsumer progressListener, ActivityEventConsumer statusListener) {
        this.activity = activity;
        this.nativeDialogEnabled = nativeDialogEnabled;
        this.progressListener = progressListener;
        this.statusListener = statusListener;
    }

    /** Returns the first byte position of a "bytes start-end/total" Content-Range value, or -1. */
    public static long parseContentRangeStart(String header) {
        // Starts at -1 so that a number which fails to parse also returns -1.
        long start = -1L;
        if (header == null) return -1L;
        String value = header.trim();
        if (!value.startsWith("bytes ")) return -1L;
        int dash = value.indexOf('-', 6);
        if (dash <= 6) return -1L;
        try {
            start = Long.parseLong(value.substring(6, dash).trim());
        } catch (NumberFormatException ignored) {
        }
        return start;
    }

    /** Reads a JSON body of at most 16 KiB and always disconnects the connection. */
    public static JSONObject readJson(HttpURLConnection connection) throws Exception {
        try (InputStream inputStream = connection.getInputStream();
             ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // The size is checked before each write, so a body of exactly 16,384 bytes is
                // accepted and one of 16,385 bytes throws before the JSON is parsed.
                if (stream.size() + read > 16384) throw new Exception();
                stream.write(buffer, 0, read);
            }
            return new JSONObject(stream.toString(StandardCharsets.UTF_8.name()));
        } finally {
            // Runs on success, on an oversize body and on a JSON error alike, so the caller never
            // has to disconnect.
            connection.disconnect();
        }
    }

    /**
     * Hashes the file in 32 KiB chunks and returns the digest as 64 lowercase hex characters.
     * Callers compare the result with equalsIgnoreCase, so the case of the manifest value does not
     * matter.
     */
    public static String sha256Hex(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768];
        try (FileInputStream stream = new FileInputStream(file)) {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format("%02x", value & 0xff));
        }
        return builder.toString();
    }

    /** Sleeps for the given time; returns false as soon as the condition holds or the thread is interrupted. */
    public static boolean sleepUnlessStopped(long millis, StopCondition stop) {
        // Uses elapsedRealtime, so changes to the wall clock neither shorten nor stretch the wait.
        long deadline = SystemClock.elapsedRealtime() + millis;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (stop.getAsBoolean()) return false;
            try {
                // Sleeps at most 100 ms at a time, so a stop condition that becomes true is
                // noticed within about a tenth of a second. The lower bound of 1 ms avoids
                // sleep(0) at the very end of the wait.
                Thread.sleep(Math.min(100L, Math.max(1L, deadline - SystemClock.elapsedRealtime())));
            } catch (InterruptedException e) {
                return false;
            }
        }
        // After the full delay, the condition is checked once more, so a stop that arrives during
        // the last slice still returns false.
        return !stop.getAsBoolean();
    }

    public final void postOnMain(Runnable action) { mainHandler.post(new androidx.activity.o_2(this, action, 1)); }

    /** Throws unless the APK is this package, the expected newer version, and signed like the installed app. */
    public final void verifyApk(File file, int versionCode) throws Exception {
        Context context = activity;
        PackageManager packageManager = context.getPackageManager();
        // Reads the package name, version code and signatures from the downloaded archive, and the
        // same data from the installed app, so the two can be compared.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo installedInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // The archive must use this app's package name, carry exactly the version code from the
        // manifest, and be newer than the installed version. An equal or older APK is rejected.
        if (archiveInfo != null && context.getPackageName().equals(archiveInfo.packageName)
                && archiveInfo.versionCode == versionCode && versionCode > installedInfo.versionCode) {
            Signature[] signatures = archiveInfo.signatures;
            if (signatures != null) {
                Signature[] installedSignatures = installedInfo.signatures;
                if (installedSignatures != null && signatures.length != 0
                        && Arrays.equals(signatures, installedSignatures)) {
                    return;
                }
            }
        }
        throw new Exception();
    }

    /**
     * Builds the fallback idle payload that status() returns before anything has been published.
     * It has the same preference and track fields as publishStatus but no version or progress
     * data.
     */
    public final String buildStatusJson() {
        try {
            JSONObject payload = new JSONObject();
            payload.put("state", "idle");
            payload.put("level", "none");
            payload.put("wifiAutoDownload",
                    activity.getSharedPreferences(PREFS, 0).getBoolean(WIFI_AUTO_DOWNLOAD, true));
            payload.put("silentDownloading", false);
            payload.put("updateTrack", AppHelpers.getUpdateTrack(activity));
            // An empty resolvedTrack falls back to the configured update track, so the field is
            // never blank when a track is set.
            payload.put("resolvedTrack", !resolvedTrack.isEmpty() ? resolvedTrack : AppHelpers.getUpdateTrack(activity));
            payload.put("previewActive", previewActive);
            payload.put("supportsTrackSwitch", AppHelpers.isAppPackage(activity));
            payload.put("packageName", activity.getPackageName());
            return payload.toString();
        } catch (Exception exception) {
            return "";
        }
    }

    /** Automatic downloads need unmetered Wi-Fi, no power saving, enough battery and three times the APK size free. */
    public final boolean shouldAutoDownload(UpdateInfo info, int mode) {
        boolean result = false;
        // Modes 0 and 1 mean no update is offered, so they never auto-download.
        if (info != null && mode != 0 && mode != 1) {
            boolean wifiAutoDownload = activity.getSharedPreferences(PREFS, 0).getBoolean(WIFI_AUTO_DOWNLOAD, true);
            boolean allowed;
            // An explicit override wins over the release's own allowAutoDownload flag, in both
            // directions.
            if (wifiAutoOverride != null) {
                allowed = wifiAutoOverride;
            } else {
                allowed = info.allowAutoDownload;
            }
            if (wifiAutoDownload && allowed) {
                boolean unmeteredWifi = isUnmeteredWifi();
                if (unmeteredWifi) {
                    PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    boolean powerSave = powerManager != null && powerManager.isPowerSaveMode();
                    BatteryManager batteryManager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
                    int batteryPercent = -1;
                    boolean charging;
                    if (batteryManager != null) {
                        charging = batteryManager.isCharging();
                        int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                        // Capacity readings outside 0–100 leave batteryPercent at -1, which the
                        // check below treats as "unknown" and lets through.
                        if (capacity >= 0 && capacity <= 100) {
                            batteryPercent = capacity;
                        }
                    } else {
                        charging = false;
                    }
                    File updates = new File(activity.getCacheDir(), "updates");
                    // Free space is measured on the updates directory once it exists, and on the
                    // cache root before that. If StatFs fails, freeBytes stays 0 and auto-download
                    // is refused.
                    File target = !updates.isDirectory() ? activity.getCacheDir() : updates;
                    long freeBytes = 0L;
                    try {
                        freeBytes = new StatFs(target.getPath()).getAvailableBytes();
                    } catch (RuntimeException ignored) {
                    }
                    long size = info.sizeBytes;
                    // All gates must pass together: no power-save mode; charging, unknown battery
                    // or at least 20%; a known positive size; and enough free space. For example,
                    // an 80 MiB APK needs max(200 MiB, 240 MiB) = 240 MiB free.
                    if (mode != 1 && wifiAutoDownload && allowed && unmeteredWifi && !powerSave
                            && (charging || batteryPercent < 0 || batteryPercent >= 20) && size > 0L
                            && freeBytes >= Math.max(AUTO_DOWNLOAD_MIN_FREE_BYTES,
                            size <= Long.MAX_VALUE / 3L ? size * 3L : Long.MAX_VALUE)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    public final void checkForUpdate(boolean manual) {
        if (destroyed) return;
        // While busy, an automatic check just returns. A manual check either turns a silent
        // download into a visible one or shows a wait toast.
        if (checking) {
            if (!manual) return;
            if (silentDownloading && pendingInfo != null) { resumeDownload(); return; }
            showToast("\u6b63\u5728\u68c0\u67e5\u6216\u4e0b\u8f7d\u66f4\u65b0\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, 0);
        long now = System.currentTimeMillis(), lastSuccess = preferences.getLong(CHECKED, 0L);
        // Only automatic checks are throttled. For example, a success three hours ago blocks an
        // automatic check, while the same case with manual=true goes ahead.
        if (!manual && ((lastCheckAttempt > 0 && now - lastCheckAttempt < CHECK_FAILURE_BACKOFF_MILLIS)
                || (lastSuccess > 0 && now - lastSuccess < CHECK_VISIBLE_INTERVAL_MILLIS))) return;
        // The attempt time is recorded before the check runs, so the one-minute backoff also
        // covers checks that later fail.
        if (!manual) lastCheckAttempt = now;
        checking = true;
        // Snapshots checkedAt on the main thread, so the worker task gets the value as it was when
        // the check started.
        long checked = checkedAt;
        String trackPath = AppHelpers.getDirectory(activity);
        if (manual) showToast("\u6b63\u5728\u68c0\u67e5\u66f4\u65b0\u2026");
        // The check itself runs on the worker thread, after any download already queued there.
        executor.execute(new UpdateCheckTask(this, trackPath, checked, preferences, manual));
    }

    /** Opens a connection and requires 200, or 200/206 when resuming from {@code offset}. */
    public final HttpURLConnection openConnection(String url, int readTimeout, long offset, boolean trusted)
            throws Exception {
        // Uses a direct connection when the proxy settings return NO_PROXY for this URL, and the
        // chosen proxy otherwise.
        Proxy proxy = NetworkSettings.proxyFor(url);
        HttpURLConnection connection = (HttpURLConnection) (proxy == Proxy.NO_PROXY ? new URL(url).openConnection()
                : new URL(url).openConnection(proxy));
        // Redirects are not followed. Any 3xx reply therefore fails the status check below with
        // HttpUpdateException, and the headers and cookies set here reach only the given URL.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // The bridge header and cookies are added only when the caller asks for them and the URL
        // passes isTrustedUrl, so untrusted mirrors receive neither.
        if (trusted && isTrustedUrl(url)) {
            connection.setRequestProperty("X-Bridge-UI-Version", "2");
            try {
                String origin = SiteOriginPolicy.normalizeHttpsOrigin(url);
                String cookie;
                if (origin != null) {
                    cookie = CookieManager.getInstance().getCookie(origin);
                } else {
                    cookie = null;
                }
                // When the URL's own origin has no cookie, or its origin cannot be normalised, the
                // cookie of the built-in chat host is used instead.
                if (cookie == null || cookie.isEmpty()) {
                    cookie = CookieManager.getInstance().getCookie("https://web.mainsite.example");
                }
                if (cookie != null && !cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }
            } catch (Exception ignored) {
            }
        }
        // An open-ended Range asks for everything from offset onward. For example, offset
        // 1,048,576 sends bytes=1048576-.
        if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        try {
            int responseCode = connection.getResponseCode();
            // When resuming, a server may answer 200 with the whole file instead of 206, so both
            // are accepted. downloadUpdate then decides whether to append or overwrite.
            if (offset > 0L) {
                if (responseCode != 200 && responseCode != 206) throw new HttpUpdateException(responseCode);
            } else if (responseCode != 200) {
                throw new HttpUpdateException(responseCode);
            }
            return connection;
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
    }

    public final void startDownload(UpdateInfo info, boolean silent) {
        if (destroyed || info == null) return;
        // While busy, the only action taken is to make a running silent download visible, and only
        // when it is for the same version code. Every other call is dropped.
        if (checking) {
            if (!silent && silentDownloading && pendingInfo != null
                    && pendingInfo.latestVersionCode == info.latestVersionCode) resumeDownload();
            return;
        }
        // Removes any pending auto-download task, so it cannot start a second download for the
        // same release.
        cancelScheduledCheck();
        checking = true;
        // Both flags are reset so that a cancel or pause left over from an earlier download cannot
        // stop this one.
        cancelFlag.set(false);
        abortFlag.set(false);
        silentDownloading = silent;
        pendingInfo = info;
        downloadProgress = 0;
        downloadedBytes = 0L;
        versionName = info.versionName;
        // An updateLevel of 1 defers to the level resolved from the version codes. Any other value
        // is used as the mode directly.
        int mode = updateLevel != 1 ? updateLevel
                : WebAppSupport.checkSupportLevel(info.latestVersionCode, info.minSupportedVersionCode, info.recommendedVersionCode);
        // Silent downloads skip the dialog, the progress callback and the initial status.
        // resumeDownload supplies them later if the user asks.
        if (!silent) {
            AppNotifications.cancelNotification(activity, "update:ready");
            ProgressInfo progress = new ProgressInfo(info.versionName, 0, 0L, info.sizeBytes);
            if (progressListener != null) postOnMain(new ProgressDispatch(this, progress, 0));
            publishStatus("downloading", mode, info, 0, 0L, info.sizeBytes, null);
            showDownloadDialog(info, mode, "\u6b63\u5728\u4e0b\u8f7d\u2026");
        }
        // The download is queued on the single worker thread with the support mode resolved here,
        // so later changes to updateLevel do not affect it.
        executor.execute(new androidx.activity.l_2(this, info, mode));
    }

    public final File findCachedApk(UpdateInfo info) {
        if (info != null) {
            try {
                File directory = new File(activity.getCacheDir(), "updates");
                File apk = new File(directory, "update.apk");
                // A cached file is reused only if it has the exact expected size, the expected
                // hash and a valid signature. Any exception, including one thrown by verifyApk,
                // makes it return null, and a fresh download follows.
                if (apk.isFile() && apk.length() == info.sizeBytes && sha256Hex(apk).equalsIgnoreCase(info.sha256)) {
                    verifyApk(apk, info.latestVersionCode);
                    return apk;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    public final void installDownloadedApk() {
        if (destroyed) return;
        File apk = apkFile;
        if (apk == null || !apk.isFile()) return;
        // Without install permission, a dialog leads the user to the system setting and this
        // method returns without launching anything.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            dialog = new AlertDialog.Builder(activity,
                    WebAppSupport.isDarkTheme(activity) ? R.style.NativeDarkDialog : R.style.NativeLightDialog)
                    .setTitle("\u5141\u8bb8\u5b89\u88c5\u5e94\u7528\u66f4\u65b0")
                    .setMessage("\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5141\u8bb8\u6b64\u5e94\u7528\u5b89\u88c5\u66f4\u65b0\uff0c\u8fd4\u56de\u540e\u7ee7\u7eed\u5b89\u88c5\u3002")
                    .setNegativeButton("\u53d6\u6d88", new UpdaterClickListener(this, 5))
                    .setPositiveButton("\u524d\u5f80\u8bbe\u7f6e", new UpdaterClickListener(this, 6)).show();
            return;
        }
        try {
            // The file is shared through the FileProvider authority "<package>.updates" with a
            // read grant, so the installer can open a file in the app's private cache.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apkFile);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            WebTelemetry telemetry = WebTelemetry.instance;
            if (telemetry != null) {
                telemetry.addLog("updater", "install_launch failed ".concat(e.getClass().getSimpleName()), "error");
                telemetry.sendEvent("updater.check", null, "install_launch", "failed", "INSTALL_LAUNCH", null, null, null,
                        e.getClass().getSimpleName(), null, null);
            }
            showToast("\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u5b89\u88c5\u5668\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
        }
    }

    public final void openFromConfigButton() {
        if (destroyed) return;
        // Behaves like a manual check while busy: a silent download is brought to the front, and
        // anything else gets the wait toast.
        if (checking) {
            if (silentDownloading && pendingInfo != null) resumeDownload();
            else showToast("\u6b63\u5728\u68c0\u67e5\u6216\u4e0b\u8f7d\u66f4\u65b0\uff0c\u8bf7\u7a0d\u5019");
            return;
        }
        UpdateInfo info = pendingUpdate;
        File apk = apkFile;
        // An APK already on disk comes first. With no known update info it is installed straight
        // away, and otherwise UpdateTask 0 handles it on the worker.
        if (apk != null && apk.isFile()) {
            if (info == null) {
                installDownloadedApk();
                return;
            }
            executor.execute(new UpdateTask(this, info, 0));
            return;
        }
        if (info != null) {
            // A known update with nothing downloaded goes to UpdateTask 1 on the worker.
            executor.execute(new UpdateTask(this, info, 1));
            return;
        }
        // With no APK and no known update, a manual check runs.
        checkForUpdate(true);
    }

    /** True for configured trusted origins and for HTTPS URLs on the chat host. */
    public final boolean isTrustedUrl(String url) {
        boolean trusted = false;
        if (url != null && !url.isEmpty()) {
            String origin = SiteOriginPolicy.normalizeHttpsOrigin(url);
            if (origin != null) {
                try {
                    SiteOriginPolicy config = NetworkSettings.originPolicy(activity);
                    // A match against the configured allowed origins returns true at once. A
                    // failure while loading the policy is ignored, and the host comparison below
                    // still runs.
                    if (config != null && config.getAllowedOrigins().contains(origin)) {
                        return true;
                    }
                } catch (Exception ignored) {
                }
                try {
                    URI chat = URI.create("https://web.mainsite.example");
                    URI target = URI.create(url);
                    // Requires https and an exact host match, ignoring case. A subdomain of the
                    // built-in chat host does not match, and neither does plain http.
                    if ("https".equalsIgnoreCase(target.getScheme()) && chat.getHost() != null
                            && chat.getHost().equalsIgnoreCase(target.getHost())) {
                        trusted = true;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return trusted;
    }

    public final boolean isUnmeteredWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the metered flag of the active network and its capabilities must agree. A VPN or
        // cellular link, or Wi-Fi marked as metered, returns false.
        if (connectivity != null && !connectivity.isActiveNetworkMetered()) {
            Network network = connectivity.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Downloads, resumes and verifies the update APK on the worker thread, trying each candidate URL
     * a few times before reporting the stage that failed.
     */
    public final void downloadUpdate(UpdateInfo info, int mode) {
        // Start time for the elapsed value sent with failure telemetry.
        long startedAt = SystemClock.elapsedRealtime();
        File tempFile = null;
        File metaFile = null;
        String stage = "download";
        try {
            File directory = new File(activity.getCacheDir(), "updates");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new Exception("cache mkdir failed");
            }
            // A fully verified cached APK skips the network entirely and is reported ready at
            // once.
            File cached = findCachedApk(info);
            if (cached != null) {
                postOnMain(new UpdateReadyTask(this, cached, mode, info, 0));
                return;
            }
            tempFile = new File(directory, "download.tmp");
            metaFile = new File(directory, "download.meta");
            // A partial download is kept only for the same version and checksum.
            String meta = info.latestVersionCode + "\n" + info.sha256;
            boolean sameMeta = false;
            if (metaFile.isFile()) {
                try {
                    sameMeta = meta.equals(new String(Files.readAllBytes(metaFile.toPath()), StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }
            // The partial file is thrown away when the version or hash has changed, when it is
            // missing, or when it is longer than the expected size. The new meta is then written
            // so later runs can resume this version.
            if (!sameMeta || !tempFile.isFile() || tempFile.length() > UpdateInfo.sizeOf(info)) {
                if (tempFile.exists()) tempFile.delete();
                Files.write(metaFile.toPath(), meta.getBytes(StandardCharsets.UTF_8));
            }
            SiteOriginPolicy config = NetworkSettings.originPolicy(activity);
            OriginProber prober = NetworkSettings.originProber(activity);
            // With the built-in policy, one fixed origin and one fixed file host are used.
            // Otherwise the configured allowed and secondary origins are used, with the secondary
            // set copied in its original order.
            boolean defaults = config.isBuiltIn();
            Set<String> origins = defaults ? Collections.singleton("https://web.mainsite.example") : config.getAllowedOrigins();
            Set<String> downloadHosts = defaults ? Collections.singleton("https://files.mainsite.example")
                    : Collections.unmodifiableSet(new LinkedHashSet<>(config.secondaryOrigins));
            List<String> urls;
            // Releases that are neither managed nor from a trusted URL get mirror URLs from
            // buildReleaseUrls. All others get URLs from buildUpdateUrls, which takes the current
            // probed origin into account.
            if (!UpdateInfo.isManagedRelease(info) && !isTrustedUrl(info.url)) {
                urls = WebAppSupport.buildReleaseUrls(info.url, info.manifestOrigin, config.secondaryOrigins, downloadHosts,
                        AppHelpers.getDirectory(activity), defaults);
            } else {
                urls = WebAppSupport.buildUpdateUrls(info.url, prober.currentOrigin, config.getAllOrigins(), origins,
                        info.manifestOrigin, config.secondaryOrigins, downloadHosts, defaults);
            }
            // With several candidate URLs, each gets two tries. A single URL gets three, so the
            // total retry count stays small.
            int attempts = urls.size() > 1 ? 2 : 3;
            IOException lastError = null;
            boolean downloaded = false;
            urlLoop:
            for (String url : urls) {
                boolean trusted = isTrustedUrl(url);
                for (int attempt = 0; attempt < attempts; attempt++) {
                    // Cancellation and pause are checked before every attempt, including the first
                    // one for each URL.
                    if (cancelFlag.get() || destroyed) throw new CancellationException();
                    if (silentDownloading && abortFlag.get()) throw new DownloadPausedException();
                    if (attempt > 0) {
                        // The second try waits 1.5 s and the third waits 3 s. The wait stops early
                        // when cancelled or paused.
                        long delay = attempt == 1 ? 1500L : 3000L;
                        // When the wait is interrupted, a pause is told apart from a cancel. Only
                        // a silent download with abortFlag set and no cancel or destroy counts as
                        // a pause.
                        if (!sleepUnlessStopped(delay, new StopCondition(0, this))) {
                            if (!cancelFlag.get() && !destroyed && silentDownloading && abortFlag.get()) {
                                throw new DownloadPausedException();
                            }
                            throw new CancellationException();
                        }
                    }
                    // A silent download that has left unmetered Wi-Fi sets abortFlag and pauses,
                    // so the caller can tell this stop apart from a user cancel.
                    if (silentDownloading && !isUnmeteredWifi()) {
                        abortFlag.set(true);
                        throw new DownloadPausedException();
                    }
                    // The resume offset is the current size of the partial file. A file that is
                    // already complete skips the network and goes straight to verification.
                    long length = tempFile.isFile() ? tempFile.length() : 0L;
                    if (length >= UpdateInfo.sizeOf(info)) {
                        downloaded = true;
                        break urlLoop;
                    }
                    HttpURLConnection connection = null;
                    try {
                        connection = openConnection(url, 30000, length, trusted);
                        int responseCode = connection.getResponseCode();
                        // Append only when the server honoured the requested range.
                        boolean resume = length > 0L && responseCode == 206;
                        if (resume) {
                            // A 206 reply is appended only if Content-Range starts exactly at the
                            // requested offset. A missing header is trusted. A different start
                            // number, or an unparsable one (-1), resets to a full rewrite from
                            // byte 0.
                            String contentRange = connection.getHeaderField("Content-Range");
                            long rangeStart = parseContentRangeStart(contentRange);
                            if (contentRange != null && rangeStart != length) {
                                resume = false;
                            }
                        }
                        if (!resume) {
                            length = 0L;
                        }
                        try (InputStream inputStream = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(tempFile, resume)) {
                            byte[] buffer = new byte[32768];
                            long checkedLength = length;
                            int lastPercent = -1;
                            long lastPublishAt = 0L;
                            int read;
                            while ((read = inputStream.read(buffer)) != -1) {
                                if (cancelFlag.get() || destroyed) throw new CancellationException();
                                if (silentDownloading && abortFlag.get()) throw new DownloadPausedException();
                                length += read;
                                // The size limit is checked before the write, so the file never
                                // grows past the expected size. Exceeding it is a hard failure
                                // that deletes the partial file.
                                if (length > UpdateInfo.sizeOf(info)) throw new InvalidApkException("APK oversized");
                                output.write(buffer, 0, read);
                                // Silent downloads stop once the device leaves unmetered Wi-Fi.
                                if (silentDownloading && length - checkedLength >= 262144L) {
                                    if (!isUnmeteredWifi()) {
                                        abortFlag.set(true);
                                        throw new DownloadPausedException();
                                    }
                                    checkedLength = length;
                                }
                                int percent;
                                if (UpdateInfo.sizeOf(info) > 0L) {
                                    percent = (int) Math.min(100L, length * 100L / UpdateInfo.sizeOf(info));
                                } else {
                                    percent = 0;
                                }
                                long now = SystemClock.elapsedRealtime();
                                // `&&` binds tighter than `||`, so an update is skipped when the
                                // percentage is unchanged, or when it rose by less than 2 within
                                // 250 ms and is not 100. For example, with the last publish at
                                // 10%: 11% after 100 ms is skipped, 11% after 300 ms is published,
                                // and 12% is always published.
                                if (percent == lastPercent || percent < lastPercent + AUTO_DOWNLOAD_PROGRESS_PERCENT_STEP
                                        && now - lastPublishAt < AUTO_DOWNLOAD_PROGRESS_MIN_INTERVAL_MILLIS
                                        && percent != 100) {
                                    continue;
                                }
                                downloadProgress = percent;
                                downloadedBytes = length;
                                // The fields are updated even while silent, so resumeDownload can
                                // show the real progress when the user opens the dialog.
                                if (!silentDownloading) {
                                    ProgressInfo progress = new ProgressInfo(UpdateInfo.versionNameOf(info),
                                            percent, length, UpdateInfo.sizeOf(info));
                                    publishStatus("downloading", mode, info, percent, length, UpdateInfo.sizeOf(info), null);
                                    postOnMain(new ProgressDispatch(this, progress, 1));
                                }
                                lastPercent = percent;
                                lastPublishAt = now;
                            }
                        }
                        // A stream that ends early is treated as an IOException, so the attempt is
                        // retried and the next try resumes from the new file length.
                        if (length != UpdateInfo.sizeOf(info)) {
                            throw new IOException("truncated download " + length + "/" + UpdateInfo.sizeOf(info));
                        }
                        downloaded = true;
                        break urlLoop;
                    } catch (DownloadPausedException | CancellationException e) {
                        throw e;
                    } catch (InvalidApkException | IllegalStateException e) {
                        if (tempFile.exists()) tempFile.delete();
                        throw e;
                    } catch (HttpUpdateException e) {
                        // HttpUpdateException is assigned to an IOException variable, so it is an
                        // IOException. It must be caught before the general IOException handler.
                        lastError = e;
                        int code = e.statusCode;
                        // 416 means the requested range is beyond the server's file. The partial
                        // file is deleted so the next try starts from byte 0.
                        if (code == 416) {
                            if (tempFile.exists()) tempFile.delete();
                        } else if (code >= 400 && code < 500 && code != 408 && code != 429) {
                            // Other client errors will not change on retry: fail or move to the next URL.
                            if (urls.size() == 1) throw e;
                            continue urlLoop;
                        }
                    } catch (IOException e) {
                        lastError = e;
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
            }
            // The flags are checked once more, because a cancel or pause may have arrived after
            // the last byte was read.
            if (downloaded) {
                if (cancelFlag.get() || destroyed) throw new CancellationException();
                if (silentDownloading && abortFlag.get()) throw new DownloadPausedException();
                stage = "checksum";
                // Size and hash are checked again on the whole file, which covers data appended
                // across resumes. A mismatch deletes both the file and the meta, so the next run
                // starts from byte 0.
                if (tempFile.length() != UpdateInfo.sizeOf(info) || !sha256Hex(tempFile).equalsIgnoreCase(info.sha256)) {
                    if (tempFile.exists()) tempFile.delete();
                    if (metaFile.exists()) metaFile.delete();
                    throw new InvalidApkException("checksum mismatch");
                }
                stage = "signature";
                verifyApk(tempFile, info.latestVersionCode);
                File apk = new File(directory, "update.apk");
                // The old update.apk is deleted first, because renameTo may fail when the target
                // exists. Meta is removed only after a successful rename.
                if (apk.exists() && !apk.delete()) throw new Exception("cannot delete old apk");
                if (!tempFile.renameTo(apk)) throw new Exception("cannot rename apk");
                if (metaFile.exists()) metaFile.delete();
                postOnMain(new UpdateReadyTask(this, apk, mode, info, 1));
                return;
            }
            // When every URL and try is used up, the last network error is rethrown, or a generic
            // failure if no try reached the network.
            throw lastError == null ? new Exception("Download failed") : lastError;
        } catch (DownloadPausedException e) {
            // A pause is not a failure. It sends no telemetry and keeps the partial file and its
            // meta for a later resume.
            postOnMain(new UpdateTask(this, info, 2));
        } catch (Exception e) {
            // Failures in the checksum or signature stage, and cancellations, remove the partial
            // data. A plain network failure keeps it so the next run can resume.
            if ("checksum".equals(stage) || "signature".equals(stage) || cancelFlag.get()) {
                if (tempFile != null) tempFile.delete();
                if (metaFile != null) metaFile.delete();
            }
            // User cancels and teardown are not reported as failures.
            if (!cancelFlag.get() && !destroyed) {
                WebTelemetry telemetry = WebTelemetry.instance;
                if (telemetry != null) {
                    long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startedAt);
                    telemetry.sendEvent("updater.check", null, stage, "failed", stage.toUpperCase(Locale.ROOT), null, elapsed,
                            null, e.getClass().getSimpleName(), null, null);
                }
            }
            // The failed stage name goes back to the main thread along with the mode and release
            // info.
            postOnMain(new DeferredAction(this, mode, info, stage, 0));
        }
    }

    public final void openBrowserDownload() {
        if (destroyed) return;
        UpdateInfo info = pendingUpdate;
        // A non-empty release URL is opened only when preview is active or the URL is trusted.
        // Otherwise a fixed file-host URL is built from the update directory plus "latest.apk".
        String url = info != null && !info.url.isEmpty() && (previewActive || isTrustedUrl(info.url)) ? info.url
                : "https://files.mainsite.example" + AppHelpers.getDirectory(activity) + "latest.apk";
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
            showToast("\u672a\u627e\u5230\u53ef\u6253\u5f00\u4e0b\u8f7d\u94fe\u63a5\u7684\u5e94\u7528");
        }
    }

    /** Turns a running silent download into a visible one. */
    public final void resumeDownload() {
        // Prefers the info of the running download over the last checked update.
        UpdateInfo info = pendingInfo != null ? pendingInfo : pendingUpdate;
        if (destroyed || !checking || !silentDownloading || info == null) return;
        // Clearing silentDownloading makes the worker loop start publishing progress on its next
        // published step. Clearing abortFlag cancels any pause that was requested but not yet
        // acted on.
        silentDownloading = false;
        abortFlag.set(false);
        dismissDialog();
        int mode = updateLevel != 1 ? updateLevel
                : WebAppSupport.checkSupportLevel(info.latestVersionCode, info.minSupportedVersionCode, info.recommendedVersionCode);
        int progress = downloadProgress;
        long bytes = downloadedBytes;
        ProgressInfo state = new ProgressInfo(info.versionName, progress, bytes, info.sizeBytes);
        if (progressListener != null) postOnMain(new ProgressDispatch(this, state, 0));
        publishStatus("downloading", mode, info, progress, bytes, info.sizeBytes, null);
        // Shows the formatted progress when some data has already arrived, and the initial message
        // otherwise.
        showDownloadDialog(info, mode, progress > 0 ? state.formatProgress() : "\u6b63\u5728\u4e0b\u8f7d\u2026");
    }

    public final String status() {
        String value = statusJson;
        // Falls back to a freshly built idle payload when nothing has been published yet.
        return value == null || value.isEmpty() ? buildStatusJson() : value;
    }

    public final void publishStatus(String phase, int supportMode, UpdateInfo info,
                                    int progress, long downloadedBytes, long totalBytes, String error) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("state", phase);
            String level;
            // Maps the support mode to the level string. Any mode outside 0–4 throws, which the
            // catch below swallows, so statusJson keeps its previous value.
            switch (supportMode) {
                case 0:
                case 1:
                    level = "none";
                    break;
                case 2:
                    level = "optional";
                    break;
                case 3:
                    level = "recommended";
                    break;
                case 4:
                    level = "required";
                    break;
                default:
                    throw new NullPointerException();
            }
            payload.put("level", level);
            if (info != null) {
                payload.put("versionCode", info.latestVersionCode);
                payload.put("versionName", info.versionName);
                // Notes are trimmed and cut to 500 characters to keep the payload small.
                if (!info.shortDescription.isEmpty()) {
                    String notes = info.shortDescription.trim();
                    payload.put("notes", notes.length() > 500 ? notes.substring(0, 500) : notes);
                }
                payload.put("totalBytes", info.sizeBytes);
            } else if (totalBytes > 0) {
                payload.put("totalBytes", totalBytes);
            }
            if ("downloading".equals(phase)) {
                payload.put("progress", progress);
                payload.put("downloadedBytes", downloadedBytes);
            }
            if (error != null && !error.isEmpty()) payload.put("errorStage", error);
            payload.put("wifiAutoDownload",
                    activity.getSharedPreferences(PREFS, 0).getBoolean(WIFI_AUTO_DOWNLOAD, true));
            payload.put("silentDownloading", silentDownloading);
            payload.put("updateTrack", AppHelpers.getUpdateTrack(activity));
            payload.put("resolvedTrack", !resolvedTrack.isEmpty() ? resolvedTrack : AppHelpers.getUpdateTrack(activity));
            payload.put("previewActive", previewActive);
            payload.put("supportsTrackSwitch", AppHelpers.isAppPackage(activity));
            payload.put("packageName", activity.getPackageName());
            // Stores the payload before posting it, so status() returns it right away, even before
            // the listener runs on the main thread.
            String json = statusJson = payload.toString();
            if (statusListener != null) {
                postOnMain(new MessageRunnable(this, json, 0));
            }
        } catch (Exception ignored) {
        }
    }

    public final void setWifiAutoDownload(boolean enabled) {
        if (destroyed) return;
        // apply() writes the preference in the background. Later reads in this process already see
        // the new value.
        activity.getSharedPreferences(PREFS, 0).edit().putBoolean(WIFI_AUTO_DOWNLOAD, enabled).apply();
        if (!enabled) {
            cancelScheduledCheck();
            // Turning the switch off pauses a running silent download through abortFlag. It does
            // not cancel the download.
            if (silentDownloading) abortFlag.set(true);
        }
        String payload = status();
        if (!payload.isEmpty()) {
            try {
                JSONObject object = new JSONObject(payload);
                object.put("wifiAutoDownload", enabled);
                // The previous payload is patched instead of rebuilt, so its state and progress
                // are kept. silentDownloading is reported false as soon as the switch is turned
                // off, even before the worker has stopped.
                object.put("silentDownloading", silentDownloading && enabled);
                String json = statusJson = object.toString();
                if (statusListener != null) postOnMain(new MessageRunnable(this, json, 1));
            } catch (Exception ignored) {
            }
        }
        // Turning the switch on runs UpdateRunnable on the main thread.
        if (enabled) postOnMain(new UpdateRunnable(this, 1));
    }

    public final void scheduleAutoDownload() {
        cancelScheduledCheck();
        // Any pending task is cancelled first. The method then returns when a new task would make
        // no sense: the manager is destroyed, busy or not visible.
        if (destroyed || checking || !visible) return;
        UpdateInfo target = pendingUpdate;
        int mode = updateLevel;
        // Needs a known update at an offering level (mode 2 or higher) and no APK already on disk.
        if (target == null || mode == 0 || mode == 1) return;
        File apk = apkFile;
        if (apk != null && apk.isFile()) return;
        long now = System.currentTimeMillis();
        // At most one prompt per fifteen minutes, counted from lastPromptMillis.
        if (lastPromptMillis > 0 && now - lastPromptMillis < PROMPT_REPEAT_INTERVAL_MILLIS) return;
        if (!shouldAutoDownload(target, mode)) return;
        // The task is stored before it is posted, so cancelScheduledCheck can still remove it
        // during the six-second delay.
        UpdateTask task = scheduledTask = new UpdateTask(this, target, 3);
        mainHandler.postDelayed(task, AUTO_DOWNLOAD_DIALOG_DELAY_MILLIS);
    }

    public final void cancelScheduledCheck() {
        if (scheduledTask != null) { mainHandler.removeCallbacks(scheduledTask); scheduledTask = null; }
    }

    public final void dismissDialog() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    public final void showDownloadDialog(UpdateInfo info, int mode, String message) {
        // No dialog is built for a finishing activity, because showing one there would fail.
        if (destroyed || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                WebAppSupport.isDarkTheme(activity) ? R.style.NativeDarkDialog : R.style.NativeLightDialog)
                .setTitle("\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0 ".concat(info.versionName)).setMessage(message)
                .setNegativeButton("\u53d6\u6d88", new UpdaterClickListener(this, 0));
        // Mode 4 gets no neutral button and cannot be cancelled. Other modes route cancellation to
        // CancelListener.
        if (mode != 4) {
            builder.setNeutralButton("\u540e\u53f0\u4e0b\u8f7d", new UpdaterClickListener(this, 1));
        }
        (dialog = builder.create()).setCanceledOnTouchOutside(false);
        // Required updates (mode 4) give the user no way to dismiss the dialog. For other modes, a
        // back press goes to the cancel listener.
        if (mode == 4) {
            dialog.setCancelable(false);
        } else {
            dialog.setOnCancelListener(new CancelListener(0, this));
        }
        dialog.show();
    }

    public final void showUpdateDialog(UpdateInfo info, int mode, boolean ready) {
        if (destroyed || activity.isFinishing()) return;
        dismissDialog();
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, 0);
        // Mode 4 changes the title, removes the "later" button and makes the dialog impossible to
        // dismiss. Lower modes get a "later" button and a cancel listener, both of which receive
        // the preferences and the release.
        boolean required = mode == 4;
        String title = (required ? "\u8bf7\u5347\u7ea7\u81f3\u65b0\u7248\u672c " : "\u53d1\u73b0\u65b0\u7248\u672c ")
                .concat(info.versionName);
        String notes = info.shortDescription.trim().isEmpty()
                ? "\u5305\u542b\u6700\u65b0\u529f\u80fd\u4e0e\u7a33\u5b9a\u6027\u4f18\u5316\u3002" : info.shortDescription.trim();
        String hint = ready
                ? "\n\n\u5b89\u88c5\u5305\u5df2\u5c31\u7eea\uff0c\u70b9\u51fb\u5373\u53ef\u7531\u7cfb\u7edf\u786e\u8ba4\u5b89\u88c5\uff0c\u8d26\u53f7\u548c\u804a\u5929\u8bb0\u5f55\u4f1a\u4fdd\u7559\u3002"
                : "\n\n\u4e0b\u8f7d\u540e\u7531\u7cfb\u7edf\u786e\u8ba4\u5b89\u88c5\uff0c\u8d26\u53f7\u548c\u804a\u5929\u8bb0\u5f55\u4f1a\u4fdd\u7559\u3002";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                WebAppSupport.isDarkTheme(activity) ? R.style.NativeDarkDialog : R.style.NativeLightDialog)
                .setTitle(title).setMessage(notes + hint)
                .setPositiveButton(ready ? "\u7acb\u5373\u5b89\u88c5" : "\u7acb\u5373\u66f4\u65b0",
                        new InstallClickListener(this, ready, info))
                .setNeutralButton("\u6d4f\u89c8\u5668\u4e0b\u8f7d", new UpdaterClickListener(this, 4));
        if (!required) {
            builder.setNegativeButton("\u7a0d\u540e", new DismissUpdateClickListener(this, preferences, info));
            builder.setOnCancelListener(new DismissCancelListener(this, preferences, info));
        } else {
            builder.setCancelable(false);
        }
        (dialog = builder.create()).setCancelable(!required);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final void showToast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
