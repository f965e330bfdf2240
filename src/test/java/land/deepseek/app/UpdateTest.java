/*
 * Drives the in-app updater end to end under Robolectric, with a fresh Page and site for each
 * test. UpdateRoutes publishes a 400 KiB random release, version 39, while the installed build
 * reports 38. The package manager is told that the downloaded file is this package at 39, signed
 * by SIGNER. Tests send LandNative commands through page.post, then call settle so the updater's
 * executor and the main looper both run out before reading dialogs, toasts, started intents, the
 * files under cache/updates, or the status JSON. The later tests call UpdateManager,
 * UpdateCheckResultTask and WebAppSupport directly to pin the rules for validation, levels,
 * prompts, auto-download, resume and signatures.
 */
package land.deepseek.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.update.ConnectivityCallback;
import app.update.UpdateInfo;
import app.update.HttpUpdateException;
import app.update.UpdateCheckResultTask;
import app.update.UpdateManager;
import app.web.support.WebAppSupport;
import standin.site.SiteServer;
import standin.site.UpdateRoutes;

/**
 * The in-app update jobs through the running app: the page's LandNative commands, the
 * system's network callbacks, the dialogs' buttons and the notifications, against the site
 * stand-in's update API, manifests and APK files; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Given both to the installed package and to the archive info, so the signature comparison
     * matches; the signer test swaps in a different byte array to make it fail.
     */
    static final Signature SIGNER = new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x07});
    /**
     * The content URI the installer intent is expected to carry for cache/updates/update.apk.
     */
    static final String APK_URI = "content://land.deepseek.app.updates/updates/update.apk";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private Page page;
    private UpdateRoutes updates;
    private UpdateRoutes.Release release;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps each authority's roots for the process; every test has its own data dir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so it can be reached only by reflection.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        page = new Page();
        updates = UpdateRoutes.install(page.site);
        byte[] apk = new byte[400 * 1024];
        // A fixed seed gives the same bytes on every run, so a failure reproduces.
        new Random(39).nextBytes(apk);
        // Version code 39 is one above the installed 38, so checks find an update.
        release = updates.publish(new UpdateRoutes.Release("/android/", "deepseek-1.0.28.apk", 39, "1.0.28", apk));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The installed signatures must match the archive's for verifyApk to pass.
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {SIGNER};
        // Without this, the flow stops at the install-permission dialog, as the permission test
        // shows.
        pm.setCanRequestPackageInstalls(true);
        // Robolectric parses no real APK (an unknown path goes to the framework parser, which needs a
        // binary manifest and a signing block): the run tells it what the published APK holds
        for (String name : new String[] {"download.tmp", "update.apk"}) {
            // Registers the archive info under both the partial and the final file name.
            pm.setPackageArchiveInfo(file(name).getPath(), archive(app.getPackageName(), 39, SIGNER));
        }
    }

    @After
    public void tearDown() {
        page.close();
    }

    static PackageInfo archive(String packageName, int versionCode, Signature signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signatures = new Signature[] {signer};
        return info;
    }

    File file(String name) {
        return new File(new File(app.getCacheDir(), "updates"), name);
    }

    byte[] apk() throws Exception {
        return Files.readAllBytes(file("update.apk").toPath());
    }

    /** Lets the updater's worker and the main looper run until both are quiet. */
    void settle() throws Exception {
        // Three rounds, each draining the worker and then the looper, cover work that hands tasks
        // back and forth between them. A longer chain would need more rounds.
        for (int i = 0; i < 3; i++) {
            page.activity.updater.executor.submit(() -> { }).get();
            Page.idle();
        }
    }

    void command(String type) throws Exception {
        // Builds the message the page would send on the LandNative channel; commands with extra
        // fields such as enabled or track go through page.post directly.
        page.post("LandNative", new JSONObject().put("id", 1).put("type", type).toString());
    }

    void check() throws Exception {
        command("update-check");
        settle();
    }

    String state() throws Exception {
        return new JSONObject(page.activity.updater.status()).getString("state");
    }

    static AlertDialog dialog() {
        // Returns the latest dialog shown even after it is dismissed, which is why the cancel test
        // checks isShowing and not null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        Page.idle();
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call returns the next one,
     * and null once none is left.
     */
    Intent started() {
        return shadowOf(page.activity).getNextStartedActivity();
    }

    /** The default network as the system reports it: unmetered Wi-Fi, or metered cellular. */
    void onWifi(boolean wifi) {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only Wi-Fi gets NOT_METERED; cellular stays metered, which the auto-download rule
        // refuses.
        if (wifi) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Unmetered Wi-Fi, battery at 80 %, 1 GiB free, and a release that allows prefetch. */
    void readyForSilentDownload() {
        onWifi(true);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        free(262144);
        release.wifiPrefetch = true;
    }

    void free(int blocks) {
        // With 4096-byte blocks, 262144 free blocks are 1 GiB and 70000 are about 273 MiB. The
        // cache dir and the updates dir get the same reading, whichever one is queried.
        ShadowStatFs.registerStats(app.getCacheDir(), 262144, blocks, blocks);
        ShadowStatFs.registerStats(file(""), 262144, blocks, blocks);
    }

    /** The update callback the app registered for the default network. */
    ConnectivityCallback updateCallback() {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // kind 0 picks out the update callback among the app's ConnectivityCallbacks.
            if (callback instanceof ConnectivityCallback && ((ConnectivityCallback) callback).kind == 0) {
                return (ConnectivityCallback) callback;
            }
        }
        throw new AssertionError("no update network callback");
    }

    /** The network comes up: the automatic check runs, and the silent download starts 6 s later. */
    void networkUpThenSilentDownload() throws Exception {
        updateCallback().onAvailable(cm.getActiveNetwork());
        settle();
        Page.idleFor(Duration.ofSeconds(6));
        settle();
    }

    /** Holds every APK answer until the run opens the gate. */
    CountDownLatch holdApk() {
        CountDownLatch gate = new CountDownLatch(1);
        page.site.route(request -> {
            try {
                // Only APK requests wait, for at most 20 s; returning null leaves the answer to
                // the published routes.
                if (request.path.endsWith(".apk")) gate.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the server thread.
                Thread.currentThread().interrupt();
            }
            return null;
        });
        return gate;
    }

    @Test
    public void manualCheckShowsTheDialogThenTheVerifiedDownloadOpensTheInstaller() throws Exception {
        page.launch().finish();
        check();

        assertTrue(page.reply("LandNative").getBoolean("ok"));
        // The check sends the installed versionCode, 38, in the query.
        assertTrue(page.site.requests("/api/android/update").get(0).query.contains("versionCode=38"));
        assertEquals("发现新版本 1.0.28", title());
        assertTrue(page.web().getLastEvaluatedJavascript().contains("\"state\":\"available\""));

        // The positive button starts the download; settle lets it finish and verify before the
        // installer intent is read.
        click(DialogInterface.BUTTON_POSITIVE);
        settle();

        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(APK_URI, install.getDataString());
        // The installer can read the content URI only through this grant.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(release.apk, apk());
        assertEquals("ready", state());
    }

    @Test
    public void aBadChecksumFromTheStaticManifestShowsTheFailureDialog() throws Exception {
        // With managed off, the check reads the static manifest at /android/latest.json instead of
        // the update API.
        updates.managed = false;
        release.served = release.apk.clone();
        // Flips one bit at offset 1000 of the served copy only, so the published sha256 no longer
        // matches.
        release.served[1000] ^= 1;
        page.launch().finish();
        check();
        assertFalse(page.site.requests("/android/latest.json").isEmpty());

        click(DialogInterface.BUTTON_POSITIVE);
        settle();

        assertEquals("更新下载失败", title());
        assertEquals("安装包校验未通过，建议重试下载或通过浏览器下载安装。", shadowOf(dialog()).getMessage().toString());
        assertNull(started());
        // Neither the partial file nor the final file survives a checksum failure.
        assertFalse(file("download.tmp").exists() || file("update.apk").exists());
        assertEquals("checksum", new JSONObject(page.activity.updater.status()).getString("errorStage"));
    }

    @Test
    public void aCheckWhenUpToDateSaysSo() throws Exception {
        // Publishing 1.0.27 as version 38 makes the latest equal to the installed version.
        updates.publish(new UpdateRoutes.Release("/android/", "deepseek-1.0.27.apk", 38, "1.0.27", release.apk));
        page.launch().finish();
        check();

        assertEquals("当前已是最新版本（1.0.27）", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
        assertEquals("up_to_date", state());
    }

    @Test
    public void onUnmeteredWifiTheSilentDownloadRunsInTheBackground() throws Exception {
        readyForSilentDownload();
        page.launch().finish();
        // Runs the same steps as networkUpThenSilentDownload, but stops the activity before the
        // last settle, to show the download carries on.
        updateCallback().onAvailable(cm.getActiveNetwork());
        settle();
        Page.idleFor(Duration.ofSeconds(6));
        page.controller.pause().stop(); // the user leaves the app; the download goes on
        settle();

        assertArrayEquals(release.apk, apk());
        assertEquals("ready", state());
        // no download dialog over the update dialog, no installer (and no ready notification: the
        // UpdateReadyTask posts none after a silent download)
        assertEquals("发现新版本 1.0.28", title());
        assertNull(started());
    }

    @Test
    public void leavingWifiPausesTheSilentDownloadAndItResumesFromThePartialFile() throws Exception {
        readyForSilentDownload();
        ShadowConnectivityManager net = shadowOf(cm);
        NetworkInfo cellular = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, true);
        AtomicBoolean left = new AtomicBoolean();
        // the device leaves Wi-Fi while the first APK answer is on its way
        page.site.route(request -> {
            // compareAndSet lets only the first APK request switch the device to cellular; the
            // resumed request later passes through untouched.
            if (request.path.endsWith(".apk") && left.compareAndSet(false, true)) net.setActiveNetworkInfo(cellular);
            return null;
        });
        page.launch().finish();
        networkUpThenSilentDownload();

        // The partial file holds what arrived before the switch stopped the download: more than
        // nothing, less than the whole file.
        long kept = file("download.tmp").length();
        assertTrue(kept > 0 && kept < release.apk.length);
        assertFalse(file("update.apk").exists());
        assertEquals("available", state());

        onWifi(true);
        Network wifi = cm.getActiveNetwork();
        // New capabilities on the Wi-Fi network bring the download back after the 6 s delay.
        updateCallback().onCapabilitiesChanged(wifi, cm.getNetworkCapabilities(wifi));
        Page.idle();
        Page.idleFor(Duration.ofSeconds(6));
        settle();

        List<SiteServer.Request> gets = page.site.requests(release.directory + release.fileName);
        // The first request has no Range header; the second asks from exactly the kept length.
        assertNull(gets.get(0).header("Range"));
        assertEquals("bytes=" + kept + "-", gets.get(1).header("Range"));
        assertArrayEquals(release.apk, apk());
        assertEquals("ready", state());
    }

    @Test
    public void cancelFromTheNotificationStopsTheDownloadAndClearsItsProgress() throws Exception {
        // Holding the APK answer keeps the download running while cancel is pressed.
        CountDownLatch gate = holdApk();
        page.launch().finish();
        check();
        click(DialogInterface.BUTTON_POSITIVE);

        // the progress became the ongoing notification, with its "取消下载" action
        ServiceController<BackgroundTaskService> service = Robolectric.buildService(BackgroundTaskService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service is built from the intent the download started it with; the first action on
        // its foreground notification is cancel.
        Notification.Action cancel = shadowOf(service.get()).getLastForegroundNotification().actions[0];
        assertEquals("取消下载", cancel.title.toString());
        // Delivers the cancel action's own intent as a second start command.
        service.withIntent(shadowOf(cancel.actionIntent).getSavedIntent()).startCommand(0, 2);
        Page.idle();
        // Opened only after the cancel, so the response reaches a job that is already cancelled.
        gate.countDown();
        settle();

        // taskState is static; a cancel must leave no progress behind in it.
        assertNull(BackgroundTaskService.taskState.progressState);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(dialog().isShowing());
        assertFalse(file("download.tmp").exists() || file("update.apk").exists());
        assertNull(started());
        assertEquals("available", state());
    }

    @Test
    public void aDownloadFinishedInTheBackgroundPostsTheReadyNotificationWhoseTapInstalls() throws Exception {
        // The ready notification needs POST_NOTIFICATIONS to be granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CountDownLatch gate = holdApk();
        page.launch().finish();
        check();
        click(DialogInterface.BUTTON_POSITIVE);
        // The neutral button moves the running download to the background.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("已切至后台下载", ShadowToast.getTextOfLatestToast());
        // The activity stops before the APK arrives, so the finished download posts a notification
        // instead of starting the installer.
        page.controller.pause().stop();
        gate.countDown();
        settle();

        assertNull(started());
        Notification ready = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("1.0.28 更新已就绪".equals(n.extras.getString(Notification.EXTRA_TITLE))) ready = n;
        }
        // Hands the notification's content intent to the activity as a new intent, as a tap would.
        page.controller.newIntent(shadowOf(ready.contentIntent).getSavedIntent());
        Page.idle();

        assertEquals(APK_URI, started().getDataString());
    }

    @Test
    public void withoutInstallPermissionTheSettingsOpenAndTheInstallContinuesOnReturn() throws Exception {
        // With installs not allowed, the downloaded APK leads to the permission dialog instead of
        // the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        page.launch().finish();
        check();
        click(DialogInterface.BUTTON_POSITIVE);
        settle();

        assertEquals("允许安装应用更新", title());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:land.deepseek.app", settings.getDataString());

        // Granting, then stopping and resuming the activity, plays the return from settings; the
        // install goes on without another click.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        page.controller.pause().stop().restart().resume();
        Page.idle();

        assertEquals(APK_URI, started().getDataString());
    }

    @Test
    public void pageCommandsAnswerStatusSwitchTrackAndWifiAutoDownloadAndOpenTheBrowser() throws Exception {
        page.launch().finish();
        command("update-status");
        JSONObject status = page.reply("LandNative").getJSONObject("status");
        assertEquals("idle", status.getString("state"));
        assertEquals("stable", status.getString("updateTrack"));

        // enabled false writes wifi_auto_download=false to app-updates and pushes the new status
        // to the page.
        page.post("LandNative", new JSONObject().put("id", 2).put("type", "update-wifi-auto-download").put("enabled", false).toString());
        assertFalse(app.getSharedPreferences("app-updates", 0).getBoolean("wifi_auto_download", true));
        assertTrue(page.web().getLastEvaluatedJavascript().contains("\"wifiAutoDownload\":false"));

        command("update-browser-download");
        Intent browser = started();
        assertEquals("https://files.mainsite.example/android/latest.apk", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        command("update-open");
        settle();
        assertEquals("发现新版本 1.0.28", title());

        // preview is refused as a track; beta is accepted, and it moves the browser link under
        // /android/beta/.
        page.post("LandNative", new JSONObject().put("id", 3).put("type", "update-track").put("track", "preview").toString());
        assertEquals("更新通道无效。", page.reply("LandNative").getString("error"));
        page.post("LandNative", new JSONObject().put("id", 4).put("type", "update-track").put("track", "beta").toString());
        assertTrue(page.reply("LandNative").getBoolean("ok"));
        command("update-browser-download");
        assertEquals("https://files.mainsite.example/android/beta/latest.apk", started().getDataString());
    }

    // ---- the rules the jobs rest on ----

    /** The record a check builds from the published release (UpdateCheckTask's order). */
    UpdateInfo record(boolean wifiPrefetch, long size) {
        return new UpdateInfo(39, "1.0.28", "", size, release.sha256(),
                "https://files.mainsite.example/android/deepseek-1.0.28.apk", 0, 0, wifiPrefetch, "https://web.mainsite.example", true);
    }

    static void rejects(ThrowingRunnable run) {
        assertThrows(IllegalArgumentException.class, run);
    }

    @Test
    public void releasesPassOnlyWithThisPackageSaneNumbersAndTheirHostsAndPaths() {
        Set<String> site = Set.of("https://web.mainsite.example");
        Set<String> files = Set.of("https://files.mainsite.example", "https://web.mainsite.example");
        String pkg = "land.deepseek.app";
        String sha = release.sha256();
        String f = "https://files.mainsite.example";
        // Accepted: a file directly under /android/ on the download host, the API's per-release
        // path on the site host, and a channel path.
        for (String url : Arrays.asList(f + "/android/a.apk", "https://web.mainsite.example/api/android/releases/r1/apk",
                f + "/android/channels/shop/0123456789ab/a-1.apk")) {
            WebAppSupport.validateManagedRelease(site, files, pkg, pkg, 39, 1000, sha, url);
        }
        // Rejected in turn: plain http, an explicit port, user info, a fragment, a query, an
        // encoded dot-dot, a subdirectory of /android/, the API path on the download host, and a
        // host not in the list.
        for (String url : Arrays.asList("http://files.mainsite.example/android/a.apk", f + ":8443/android/a.apk",
                "https://u@files.mainsite.example/android/a.apk", f + "/android/a.apk#x", f + "/android/a.apk?v=2",
                f + "/android/%2e%2e/a.apk", f + "/android/sub/a.apk", f + "/api/android/releases/r1/apk",
                "https://files.alpha.example/android/a.apk")) {
            rejects(() -> WebAppSupport.validateManagedRelease(site, files, pkg, pkg, 39, 1000, sha, url));
        }
        String good = f + "/android/a.apk";
        // Each is rejected: another package name, a size of zero, a size one byte over 100 MiB
        // (100 << 20 = 104857600), and a sha256 that is not a full digest.
        rejects(() -> WebAppSupport.validateManagedRelease(site, files, "land.deepseek.lite", "land.deepseek.lite", 39, 1000, sha, good));
        rejects(() -> WebAppSupport.validateManagedRelease(site, files, pkg, pkg, 39, 0, sha, good));
        rejects(() -> WebAppSupport.validateManagedRelease(site, files, pkg, pkg, 39, (100 << 20) + 1, sha, good));
        rejects(() -> WebAppSupport.validateManagedRelease(site, files, pkg, pkg, 39, 1000, "abc", good));
        // a static manifest offers only a file of its own directory on a download host
        WebAppSupport.validateUpdateRelease(files, "/android/", pkg, pkg, 39, 1000, sha, good);
        // Rejected: a file outside the manifest's /android/ directory, /elsewhere/ even though the
        // file lies in it, the package a.b, and a host not in the list.
        rejects(() -> WebAppSupport.validateUpdateRelease(files, "/android/", pkg, pkg, 39, 1000, sha, f + "/android/beta/a.apk"));
        rejects(() -> WebAppSupport.validateUpdateRelease(files, "/elsewhere/", pkg, pkg, 39, 1000, sha, f + "/elsewhere/a.apk"));
        rejects(() -> WebAppSupport.validateUpdateRelease(files, "/android/beta/", "a.b", "a.b", 39, 1000, sha, f + "/android/beta/a.apk"));
        rejects(() -> WebAppSupport.validateUpdateRelease(files, "/android/", pkg, pkg, 39, 1000, sha, "https://files.alpha.example/android/a.apk"));
    }

    @Test
    public void aManifestThePolicyRejectsEndsTheManualCheckWithARetryToast() throws Exception {
        page.launch().finish();
        // Each change makes the policy refuse the manifest: a minSdk above the device's, a minimum
        // supported version of 39 above the recommended 38, then a download origin outside the
        // allowed hosts.
        release.minSdk = 99;
        checkRejected();
        release.minSdk = 26;
        release.minSupportedVersionCode = 39;
        release.recommendedVersionCode = 38;
        checkRejected();
        release.minSupportedVersionCode = 0;
        updates.downloadOrigin = "https://files.alpha.example";
        checkRejected();
    }

    void checkRejected() throws Exception {
        check();
        assertEquals("暂时无法获取更新信息，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void levelsFollowTheThresholdsAndARequiredUpdateCannotBePutOff() throws Exception {
        // The installed version is 38. Latest 38 gives level 1; latest 39 with 38, 38 gives 2; a
        // third argument of 39 gives 3; 39 in both gives 4, which the status reports as required.
        assertEquals(1, WebAppSupport.checkSupportLevel(38, 0, 0));
        assertEquals(2, WebAppSupport.checkSupportLevel(39, 38, 38));
        assertEquals(3, WebAppSupport.checkSupportLevel(39, 0, 39));
        assertEquals(4, WebAppSupport.checkSupportLevel(39, 39, 39));
        release.minSupportedVersionCode = 39;
        page.launch().finish();
        check();

        assertEquals("请升级至新版本 1.0.28", title());
        // A required update's dialog cannot be cancelled and hides the put-off button.
        assertFalse(shadowOf(dialog()).isCancelable());
        assertTrue(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
        assertEquals("required", new JSONObject(page.activity.updater.status()).getString("level"));
    }

    @Test
    public void aPutOffVersionStaysQuietForItsHoursUnlessAskedForOrRequired() throws Exception {
        page.launch().finish();
        UpdateManager updater = page.activity.updater;
        SharedPreferences prefs = app.getSharedPreferences("app-updates", 0);
        UpdateInfo rec = record(false, release.apk.length);
        // Shows the level 2 dialog directly; its negative button records version 39 and the
        // current time in dismissed and dismissed_at.
        updater.showUpdateDialog(rec, 2, false);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(39, prefs.getInt("dismissed", 0));
        assertTrue(prefs.getLong("dismissed_at", 0) > 0);

        // A put-off keeps level 3 quiet for 12 hours (11 h quiet, 13 h prompts) and level 2 for 48
        // (47 versus 49). A different dismissed version, a manual check or level 4 prompts even
        // one hour after.
        long hour = 3_600_000L;
        assertFalse(prompts(updater, prefs, rec, 3, false, 39, 11 * hour));
        assertTrue(prompts(updater, prefs, rec, 3, false, 39, 13 * hour));
        assertFalse(prompts(updater, prefs, rec, 2, false, 39, 47 * hour));
        assertTrue(prompts(updater, prefs, rec, 2, false, 39, 49 * hour));
        assertTrue(prompts(updater, prefs, rec, 2, false, 38, hour));
        assertTrue(prompts(updater, prefs, rec, 2, true, 39, hour));
        assertTrue(prompts(updater, prefs, rec, 4, false, 39, hour));
    }

    /** Whether a finished check of this level shows the dialog, with this version put off so long ago. */
    static boolean prompts(UpdateManager updater, SharedPreferences prefs, UpdateInfo rec, int level,
                           boolean manual, int dismissed, long ago) {
        // dismissed_at lies ago milliseconds before now. The old dialog is cleared first, so a
        // non-null dialog afterwards means this run showed one.
        prefs.edit().putInt("dismissed", dismissed).putLong("dismissed_at", System.currentTimeMillis() - ago).commit();
        updater.dismissDialog();
        // Runs the result step directly with the updater's last check time and no error.
        new UpdateCheckResultTask(updater, updater.checkedAt, prefs, level, manual, rec, null).run();
        return updater.dialog != null;
    }

    @Test
    public void autoDownloadWantsTheSwitchThePrefetchUnmeteredWifiPowerBatteryAndSpace() throws Exception {
        readyForSilentDownload();
        page.launch().finish();
        UpdateManager updater = page.activity.updater;
        SharedPreferences prefs = app.getSharedPreferences("app-updates", 0);
        UpdateInfo rec = record(true, 100L << 20);
        UpdateInfo noPrefetch = record(false, 100L << 20);
        // Level 1 does not auto-download, and without prefetch the release is refused.
        assertTrue(updater.shouldAutoDownload(rec, 2));
        assertFalse(updater.shouldAutoDownload(rec, 1));
        assertFalse(updater.shouldAutoDownload(noPrefetch, 2));
        // A true override allows it without prefetch; setting it back to null returns the decision
        // to the release's flag.
        updater.wifiAutoOverride = true;
        assertTrue(updater.shouldAutoDownload(noPrefetch, 2));
        updater.wifiAutoOverride = null;
        prefs.edit().putBoolean("wifi_auto_download", false).commit();
        assertFalse(updater.shouldAutoDownload(rec, 2));
        prefs.edit().putBoolean("wifi_auto_download", true).commit();
        free(70000); // 273 MiB: a 100 MiB APK wants 300, a 60 MiB one 200
        assertFalse(updater.shouldAutoDownload(rec, 2));
        assertTrue(updater.shouldAutoDownload(record(true, 60L << 20), 2));
        free(262144);
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        // At 19 % the battery blocks it unless charging; power-save mode blocks it even while
        // charging; metered cellular blocks it too.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 19);
        assertFalse(updater.shouldAutoDownload(rec, 2));
        shadowOf(battery).setIsCharging(true);
        assertTrue(updater.shouldAutoDownload(rec, 2));
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertFalse(updater.shouldAutoDownload(rec, 2));
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);
        onWifi(false);
        assertFalse(updater.shouldAutoDownload(rec, 2));
        onWifi(true);

        // scheduled only while the app is in sight, and not within 15 min of the last prompt
        updater.pendingUpdate = rec;
        updater.updateLevel = 2;
        // A prompt just now blocks scheduling; setting 0 puts the last prompt far in the past.
        updater.lastPromptMillis = System.currentTimeMillis();
        updater.scheduleAutoDownload();
        assertNull(updater.scheduledTask);
        updater.lastPromptMillis = 0;
        // While stopped nothing is scheduled; only after restart and resume is scheduledTask set.
        page.controller.pause().stop();
        updater.scheduleAutoDownload();
        assertNull(updater.scheduledTask);
        page.controller.restart().resume();
        updater.scheduleAutoDownload();
        assertNotNull(updater.scheduledTask);
    }

    /** Leaves a partial download behind: meta "<versionCode>\n<sha256>" and the bytes so far. */
    void partial(String meta, byte[] bytes) throws Exception {
        // Each case starts with no finished file, plus a fresh meta file and partial file.
        file("").mkdirs();
        file("update.apk").delete();
        Files.write(file("download.meta").toPath(), meta.getBytes("UTF-8"));
        Files.write(file("download.tmp").toPath(), bytes);
    }

    String lastRange() {
        List<SiteServer.Request> gets = page.site.requests(release.directory + release.fileName);
        return gets.get(gets.size() - 1).header("Range");
    }

    @Test
    public void aPartialDownloadResumesWithRangeOnlyForTheSameReleaseAndRestartsOnAWholeAnswer() throws Exception {
        page.launch().finish();
        UpdateManager updater = page.activity.updater;
        UpdateInfo rec = record(false, release.apk.length);
        // The meta pairs the version code with the sha256; a partial whose version differs is not
        // resumed.
        String meta = rec.latestVersionCode + "\n" + rec.sha256;
        byte[] head = Arrays.copyOf(release.apk, 100000);

        partial(meta, head);
        updater.downloadUpdate(rec, 2);
        // Resumes at byte 100000, and the joined file matches the release.
        assertEquals("bytes=100000-", lastRange());
        assertArrayEquals(release.apk, apk());

        partial("38\n" + rec.sha256, head); // another release's partial file is dropped
        updater.downloadUpdate(rec, 2);
        assertNull(lastRange());
        assertArrayEquals(release.apk, apk());

        updates.ranges = false; // a 200 to a Range request restarts the file instead of appending
        // Zeros appended to would corrupt the file, so matching bytes afterwards show the partial
        // was thrown away.
        partial(meta, new byte[100000]);
        updater.downloadUpdate(rec, 2);
        assertArrayEquals(release.apk, apk());

        updates.ranges = true;
        // Asking from the full length, past the last byte, gets status 416, which the
        // HttpUpdateException carries.
        HttpUpdateException past = assertThrows(HttpUpdateException.class, () -> updater.openConnection(
                "https://files.mainsite.example" + release.directory + release.fileName, 30000, release.apk.length, false));
        assertEquals(416, past.statusCode);
        // Only a "bytes start-end/total" value yields a start; a suffix form or another unit gives
        // -1.
        assertEquals(100, UpdateManager.parseContentRangeStart("bytes 100-199/200"));
        assertEquals(-1, UpdateManager.parseContentRangeStart("bytes -99/100"));
        assertEquals(-1, UpdateManager.parseContentRangeStart("items 1-2/3"));
    }

    @Test
    public void onlyThisPackageAtTheAnnouncedNewerVersionWithTheSameSignerVerifies() throws Exception {
        page.launch().finish();
        UpdateManager updater = page.activity.updater;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        File apk = file("update.apk");
        // Passes for this package at the expected 39 with SIGNER. Each later call changes one
        // thing: expected 40, another package, an archive at 38 that is not newer than the
        // installed 38 even when 38 is expected, and a different signer.
        updater.verifyApk(apk, 39);
        assertThrows(Exception.class, () -> updater.verifyApk(apk, 40));
        pm.setPackageArchiveInfo(apk.getPath(), archive("land.deepseek.lite", 39, SIGNER));
        assertThrows(Exception.class, () -> updater.verifyApk(apk, 39));
        pm.setPackageArchiveInfo(apk.getPath(), archive(app.getPackageName(), 38, SIGNER));
        assertThrows(Exception.class, () -> updater.verifyApk(apk, 38));
        pm.setPackageArchiveInfo(apk.getPath(), archive(app.getPackageName(), 39, new Signature(new byte[] {0x30, 0x01})));
        assertThrows(Exception.class, () -> updater.verifyApk(apk, 39));
    }
}
