/*
 * Fetches the update manifest, validates it and reports the outcome to the UpdateManager. For the
 * app's own package it first asks the update API on each candidate origin in turn; if that yields
 * nothing, it tries the static latest.json URLs. The manifest's fields are then checked against
 * the package name, allowed origins and version thresholds. Along the way, preview state, the
 * resolved track and any fallback origins are written to updater and NetworkSettings. A failure
 * reports the stage reached and the exception type to telemetry.
 */
package app.update;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import app.web.support.WebAppSupport;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one update check off the main thread. Every exception ends in posting an UpdateCheckFailedTask;
 * a manifest that passes all checks ends in posting an UpdateCheckResultTask.
 */
public final class UpdateCheckTask implements Runnable {
    public final UpdateManager updater;
    public final boolean manual;
    public final String baseUrl;
    public final long startTime;
    public final SharedPreferences prefs;

    public UpdateCheckTask(UpdateManager updater, String baseUrl, long startTime, SharedPreferences prefs, boolean manual) {
        this.updater = updater;
        this.baseUrl = baseUrl;
        this.startTime = startTime;
        this.prefs = prefs;
        this.manual = manual;
    }

    @Override
    public final void run() {
        HttpURLConnection hc;
        JSONObject jo;
        long slept;
        // Names the phase for failure telemetry; it moves to policy_validate once a manifest is in
        // hand, so JSON field errors are reported under that stage.
        String errStage = "manifest_fetch";
        long t0 = SystemClock.elapsedRealtime();
        try {
            SiteOriginPolicy originConfig = NetworkSettings.originPolicy(updater.activity);
            OriginProber prober = NetworkSettings.originProber(updater.activity);
            hc = null;
            jo = null;
            String originLabel = null;
            boolean managedManifest = false;
            boolean isManagedApp = AppHelpers.isAppPackage(updater.activity);
            if (isManagedApp) {
                String track = AppHelpers.getUpdateTrack(updater.activity);
                String channel = "";
                String directory = AppHelpers.getSalesPrefs(updater.activity).getString("directory", "/android/");
                // The channel is the segment right after /android/channels/.
                // "/android/channels/beta/" gives "beta", but "/android/channels/beta" without a
                // closing slash gives no channel, and the default "/android/" gives none either.
                if (directory != null && directory.startsWith("/android/channels/")) {
                    String channelPart = directory.substring("/android/channels/".length());
                    int nextSlash = channelPart.indexOf('/');
                    if (nextSlash > 0) {
                        channel = channelPart.substring(0, nextSlash);
                    }
                }
                String versionName = "1.0.27";
                // Reports the fixed version name 1.0.27 and version code 38, along with the
                // URL-encoded track, package and channel.
                String path = "/api/android/update?track=" + URLEncoder.encode(track, StandardCharsets.UTF_8.name())
                        + "&package=" + URLEncoder.encode(updater.activity.getPackageName(), StandardCharsets.UTF_8.name())
                        + "&versionCode=" + 38
                        + "&versionName=" + URLEncoder.encode(versionName, StandardCharsets.UTF_8.name())
                        + "&channel=" + URLEncoder.encode(channel, StandardCharsets.UTF_8.name());
                // LinkedHashSet keeps insertion order and drops duplicates, so the prober's
                // current origin is tried first and never twice.
                Set<String> apiOrigins = new LinkedHashSet<>();
                if (!originConfig.builtIn) {
                    String current = prober.currentOrigin;
                    if (current != null && !current.isEmpty()) {
                        apiOrigins.add(current);
                    }
                    apiOrigins.addAll(originConfig.getAllOrigins());
                }
                else {
                    apiOrigins.add("https://web.mainsite.example");
                }
                for (String origin : apiOrigins) {
                    try {
                        hc = updater.openConnection(origin + path, 8000, 0L, true);
                        // The connection is released before the error reaches the per-origin
                        // catch, which then moves on to the next origin.
                        try {
                            jo = UpdateManager.readJson(hc);
                        } catch (Throwable readErr) {
                            hc.disconnect();
                            throw readErr;
                        }
                        hc.disconnect();
                        originLabel = origin;
                        managedManifest = true;
                        break;
                    } catch (HttpUpdateException uhe) {
                        // A 404 means there is no managed release: the saved preview track is
                        // cleared and the loop stops with jo still null, so the static manifest
                        // path runs. Any other HTTP error just moves on to the next origin.
                        if (uhe.statusCode == 404) {
                            AppHelpers.savePreviewTrack(updater.activity, "");
                            updater.previewActive = false;
                            updater.resolvedTrack = track;
                            // no managed release: fall back to the static manifest
                            break;
                        }
                    } catch (Exception ex) {
                        // try the next origin
                    }
                }
            } else {
                jo = null;
            }
            String apiBase = null;
            if (jo == null) {
                if (!originConfig.builtIn) {
                    // Races latest.json across the secondary origins. The winner's URL becomes
                    // apiBase, which shapes the URL list and serves as the fallback for
                    // originLabel in UpdateInfo.
                    ManifestResult apiResult = prober.raceOrigins(this.baseUrl + "latest.json", originConfig.secondaryOrigins);
                    if (apiResult.found) {
                        apiBase = apiResult.url;
                    }
                }
                List<String> jsonUrls = WebAppSupport.buildLatestJsonUrls(originConfig.secondaryOrigins, apiBase, this.baseUrl, originConfig.builtIn);
                if (jsonUrls.isEmpty()) {
                    throw new Exception("No manifest URL");
                }
                // Only the last failure is kept; it is rethrown when every URL fails, so telemetry
                // names its exception class.
                Exception lastErr = null;
                for (String url : jsonUrls) {
                    try {
                        hc = updater.openConnection(url, 15000, 0L, false);
                        try {
                            jo = UpdateManager.readJson(hc);
                        } catch (Throwable readErr) {
                            hc.disconnect();
                            throw readErr;
                        }
                        hc.disconnect();
                        originLabel = SiteOriginPolicy.normalizeHttpsOrigin(url);
                        break;
                    } catch (Exception ex) {
                        lastErr = ex;
                    }
                }
                if (jo == null) {
                    throw lastErr != null ? lastErr : new Exception("Update unavailable");
                }
            }
            errStage = "policy_validate";
            // Missing required fields throw JSONException here, which is reported under
            // policy_validate.
            long versionCode = jo.getLong("versionCode");
            long size = jo.getLong("size");
            String downloadUrl = jo.getString("url");
            String shaHex = jo.getString("sha256");
            long minV = jo.optLong("minSupportedVersionCode", 0L);
            long recoV = jo.optLong("recommendedVersionCode", 0L);
            boolean wifiPrefetch = jo.optBoolean("wifiPrefetch", false);
            // A built-in configuration pins one approved origin and one download origin; otherwise
            // both sets come from the origin policy.
            Set<String> approvedOrigins = originConfig.builtIn
                    ? Collections.singleton("https://web.mainsite.example")
                    : originConfig.getAllowedOrigins();
            Set<String> downloadOrigins = originConfig.builtIn
                    ? Collections.singleton("https://files.mainsite.example")
                    : Collections.unmodifiableSet(new LinkedHashSet<>(originConfig.secondaryOrigins));
            boolean apiSuccess = managedManifest;
            // Managed manifests are checked against the approved and download origins, static ones
            // against the download origins and baseUrl. When previewActive is true, webEntry is
            // saved as the preview track; otherwise an empty track is saved.
            if (apiSuccess) {
                WebAppSupport.validateManagedRelease(
                        approvedOrigins, downloadOrigins,
                        jo.getString("packageName"), updater.activity.getPackageName(),
                        versionCode, size, shaHex, downloadUrl);
                boolean preview = jo.optBoolean("previewActive", false);
                String resolved = jo.optString("webEntry", "");
                String track = jo.optString("track", AppHelpers.getUpdateTrack(updater.activity));
                AppHelpers.savePreviewTrack(updater.activity, preview ? resolved : "");
                updater.previewActive = preview;
                updater.resolvedTrack = track;
            }
            else {
                WebAppSupport.validateUpdateRelease(
                        downloadOrigins, this.baseUrl,
                        jo.getString("packageName"), updater.activity.getPackageName(),
                        versionCode, size, shaHex, downloadUrl);
                updater.previewActive = false;
                updater.resolvedTrack = AppHelpers.getUpdateTrack(updater.activity);
            }
            // Fallback origins are applied before the version thresholds are checked, so a
            // manifest rejected below can still change NetworkSettings. Blank entries are skipped,
            // and an all-blank list changes nothing.
            if (!originConfig.builtIn) {
                JSONArray fallbackOrigins = jo.optJSONArray("fallbackOrigins");
                if (fallbackOrigins != null && fallbackOrigins.length() > 0) {
                    List<String> fallbackList = new ArrayList<>(fallbackOrigins.length());
                    for (int fi = 0; fi < fallbackOrigins.length(); fi++) {
                        String fo = fallbackOrigins.optString(fi, "").trim();
                        if (!fo.isEmpty()) {
                            fallbackList.add(fo);
                        }
                    }
                    if (!fallbackList.isEmpty()) {
                        NetworkSettings.applyOrigins(updater.activity, fallbackList);
                    }
                }
            }
            // Both thresholds must lie in 0..versionCode, with 0 meaning unset, so their order is
            // checked only when both are positive. For example, versionCode 40 with min 35 and
            // reco 30 fails, while min 0 with reco 38 passes.
            if (minV >= 0 && minV <= versionCode && recoV >= 0 && recoV <= versionCode) {
                if (minV > 0 && recoV > 0 && minV > recoV) {
                    throw new IllegalArgumentException("minSupportedVersionCode exceeds recommendedVersionCode");
                }
                String vn = jo.getString("versionName");
                String notes = jo.optString("notes", "");
                // An oversized version name or notes, or a minSdk above the device's SDK level,
                // fails the check with a bare Exception; a missing minSdk throws as well.
                if (vn.length() > 80 || notes.length() > 2000 || jo.getInt("minSdk") > Build.VERSION.SDK_INT) {
                    throw new Exception();
                }
                UpdateInfo rec = new UpdateInfo(
                        (int) versionCode, vn, notes, size, shaHex, downloadUrl,
                        (int) minV, (int) recoV, wifiPrefetch,
                        originLabel != null ? originLabel : apiBase, apiSuccess);
                // Mode 1 skips the lookup for an already cached APK.
                int mode = WebAppSupport.checkSupportLevel((int) versionCode, (int) minV, (int) recoV);
                File apk = mode != 1 ? updater.findCachedApk(rec) : null;
                updater.postOnMain(new UpdateCheckResultTask(updater, this.startTime, this.prefs, mode, this.manual, rec, apk));
                return;
            }
            throw new IllegalArgumentException("Invalid version threshold");
        } catch (Exception ex) {
            WebTelemetry heart = WebTelemetry.instance;
            if (heart != null) {
                // Time elapsed since the check began, clamped at 0.
                slept = Math.max(0, SystemClock.elapsedRealtime() - t0);
                heart.sendEvent(
                        "updater.check", null, errStage, "failed",
                        this.manual ? "MANUAL" : "AUTO", null,
                        slept, null, ex.getClass().getSimpleName(), null, null);
            }
            updater.postOnMain(new UpdateCheckFailedTask(updater, startTime, this.manual));
            return;
        }
    }
}
