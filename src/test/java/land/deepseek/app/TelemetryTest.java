/*
 * Exercises the app's telemetry through the WebTelemetry.instance singleton against a sink
 * installed on the Page's site. Crashes and reported events are written as envelope files, a later
 * flush uploads them and then deletes them. restartProcess simulates a new process: it drains and
 * shuts down the old executor, puts back the earlier default exception handler, and runs init
 * again over the same files. Disk and sink checks follow a drain, because writes and uploads run
 * on the telemetry executor and an earlier check would see stale state.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import app.update.WebTelemetry;
import standin.site.TelemetryRoutes;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    private static final String ORIGIN_HOST = "web.mainsite.example";
    private Page page;
    private TelemetryRoutes sink;

    @Before
    public void setUp() throws Exception {
        page = new Page(ORIGIN_HOST);
        sink = TelemetryRoutes.install(page.site);
    }

    @After
    public void tearDown() {
        page.close();
    }

    private static WebTelemetry telemetry() {
        return WebTelemetry.instance;
    }

    /** Waits for what the telemetry thread was given so far. */
    private static void drain() throws Exception {
        telemetry().executor.submit(() -> { }).get();
    }

    /** A new process: the application's telemetry init runs again over the same files. */
    private static void restartProcess() throws Exception {
        WebTelemetry old = telemetry();
        // Lets the old instance finish its pending writes, so the new init finds every file they
        // produce.
        old.executor.submit(() -> { }).get();
        old.executor.shutdown();
        // Puts back the handler that was in place before the old instance, so the new init chains
        // onto that one and not onto the old instance's handler.
        Thread.setDefaultUncaughtExceptionHandler(old.previousExceptionHandler);
        WebTelemetry.instance = null;
        WebTelemetry.init(RuntimeEnvironment.getApplication());
        drain();
    }

    private static List<File> envelopeFiles() {
        return telemetry().eventStore.listEnvelopes();
    }

    private static JSONObject envelopeEvent(File file) throws Exception {
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n");
        // The event body is the third line of an envelope file; the sink's parsed envelopes follow
        // the same order, with index 1 holding the item type.
        return new JSONObject(lines[2]);
    }

    private static void crashOnThread(Throwable error, String name) throws InterruptedException {
        // The throw escapes run, so the default uncaught handler sees it; a checked throwable is
        // wrapped because a Runnable cannot throw it. Callers read the envelope right after join
        // with no drain, so the crash is on disk by the time join returns.
        Thread thread = new Thread(() -> {
            throw error instanceof RuntimeException ? (RuntimeException) error : new IllegalStateException(error);
        }, name);
        thread.start();
        thread.join();
    }

    @Test
    public void backgroundCrashIsKeptOnDiskAndUploadedByTheNextStart() throws Exception {
        // Read before the restart, because the uploaded crash must carry the launch id of the
        // process that crashed.
        String crashedLaunch = telemetry().launchId;
        // The message holds an email address, which must reach the sink as [email].
        crashOnThread(new IllegalStateException("import failed for a@b.example"), "history-import");

        assertEquals(1, envelopeFiles().size());
        // Besides the envelope file, a native.crash line sits in the event store; both are gone
        // after the upload, as the last two assertions show.
        assertTrue(telemetry().eventStore.peekEvents(10).get(0).contains("\"name\":\"native.crash\""));

        // Nothing is sent until a new init and a page launch; the launch's flush uploads the crash
        // event and its envelope together.
        restartProcess();
        page.launch();
        drain();

        List<JSONObject> crashes = sink.events("native.crash");
        assertEquals(1, crashes.size());
        JSONObject crash = crashes.get(0);
        assertEquals("history-import", crash.getString("stage"));
        assertEquals("UNCAUGHT_JAVA", crash.getString("code"));
        assertEquals("IllegalStateException", crash.getString("error_type"));
        assertEquals("import failed for [email]", crash.getString("message"));
        assertEquals(crashedLaunch, crash.getString("launch_id"));
        assertEquals("official", crash.getString("channel"));
        assertEquals(1, sink.envelopes.size());
        JSONObject event = sink.envelopes.get(0)[2];
        assertEquals("fatal", event.getString("level"));
        JSONObject thrown = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        assertEquals("IllegalStateException", thrown.getString("type"));
        assertEquals("java.lang", thrown.getString("module"));
        // Both copies are removed once the upload succeeds.
        assertTrue(envelopeFiles().isEmpty());
        assertTrue(telemetry().eventStore.peekEvents(100).stream().noneMatch(line -> line.contains("native.crash")));
    }

    @Test
    public void reportedEventIsWrittenAsEnvelopeThenUploadedAndDeletedByAFlush() throws Exception {
        page.launch();
        drain();
        LinkedHashMap<String, String> tags = new LinkedHashMap<>();
        tags.put("page", "/chat/s/42");
        telemetry().reportEvent("WebViewBlankScreen", "blank after 12000 ms", "blank_screen", tags);
        drain();
        // the start's flush was just now: the envelope waits on disk
        assertEquals(1, envelopeFiles().size());
        assertTrue(sink.envelopes.isEmpty());

        // Three seconds past the start's flush is enough for leaving the screen to flush again,
        // the same spacing the flush timing test checks.
        Page.idleFor(Duration.ofSeconds(3));
        page.controller.pause().stop(); // leaving the screen flushes
        drain();

        assertTrue(envelopeFiles().isEmpty());
        assertEquals(1, sink.envelopes.size());
        JSONObject[] envelope = sink.envelopes.get(0);
        assertEquals("event", envelope[1].getString("type"));
        JSONObject event = envelope[2];
        assertEquals("error", event.getString("level"));
        assertEquals(telemetry().launchId, event.getJSONObject("tags").getString("launch_id"));
        assertEquals("/chat/s/42", event.getJSONObject("tags").getString("page"));
        // The grouping fingerprint is the default marker, then the mechanism, then the type passed
        // to reportEvent.
        assertEquals("[\"{{ default }}\",\"blank_screen\",\"WebViewBlankScreen\"]", event.getJSONArray("fingerprint").toString());
        JSONObject value = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        assertEquals("WebViewBlankScreen", value.getString("type"));
        assertEquals("blank after 12000 ms", value.getString("value"));
    }

    @Test
    public void errorPanelDiagnosticButtonCopiesTheLaunchId() throws Exception {
        page.launch();
        // Checks the button sits inside the error view before clicking it.
        assertEquals(page.activity.errorView, page.activity.diagnosticButton.getParent());
        page.activity.diagnosticButton.performClick();

        ClipData clip = page.activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("diagnostic_id", clip.getDescription().getLabel().toString());
        assertEquals(telemetry().launchId, clip.getItemAt(0).getText().toString());
        assertEquals("已复制诊断码", ShadowToast.getTextOfLatestToast());
    }

    /**
     * pss is in KiB, so 262144 shows in messages as pss=256m (262144 / 1024 = 256).
     */
    private static ApplicationExitInfo exit(int reason, long ts, int importance, int status, String description) {
        return ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(ts).setImportance(importance)
                .setStatus(status).setPss(262144).setRss(1000).setDescription(description).build();
    }

    @Test
    public void systemExitReasonsBecomeExitInfoEventsOnceEach() throws Exception {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        int fg = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        int bg = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Four past exits. Only the foreground native crash and the background ANR are expected as
        // events; the user-requested exit and the signal kill give none, hence the count of 2.
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 1000L, fg, 6, "abort"));
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_USER_REQUESTED, 2000L, fg, 0, null));
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_SIGNALED, 3000L, bg, 9, null));
        shadowOf(am).addApplicationExitInfo(exit(ApplicationExitInfo.REASON_ANR, 4000L, bg, 0, "Input dispatching timed out"));

        restartProcess();
        page.launch();
        drain();

        List<JSONObject> exits = sink.events("native.exit_info");
        assertEquals(2, exits.size());
        // The two events can arrive in either order, so each is picked out by its code.
        JSONObject anr = exits.get(0).getString("code").equals("ANR") ? exits.get(0) : exits.get(1);
        JSONObject nativeCrash = exits.get(0) == anr ? exits.get(1) : exits.get(0);
        assertEquals("CRASH_NATIVE", nativeCrash.getString("code"));
        assertEquals("foreground_exit", nativeCrash.getString("stage"));
        assertEquals(1000L, nativeCrash.getLong("ts"));
        assertEquals(6, nativeCrash.getInt("status"));
        // fg=1 for the foreground exit, pss in MiB, the non-zero status 6, then the description;
        // the ANR, with status 0, shows no status field.
        assertEquals("fg=1 pss=256m status=6 abort", nativeCrash.getString("message"));
        assertEquals("background_exit", anr.getString("stage"));
        assertEquals("fg=0 pss=256m Input dispatching timed out", anr.getString("message"));

        // A second restart reads the same exit history; the count staying at 2 shows that each
        // exit is reported once.
        restartProcess();
        page.launch();
        drain();
        assertEquals(2, sink.events("native.exit_info").size());
    }

    @Test
    public void envelopeOverTheSizeCapIsDroppedAndFilesAreNamedInWriteOrder() throws Exception {
        LinkedHashMap<String, String> huge = new LinkedHashMap<>();
        // 800 tags, each with a 56-character value, push this envelope over the size cap, so it is
        // dropped and only the two later events are written.
        for (int i = 0; i < 800; i++) {
            huge.put("tag_" + i, "value-" + "x".repeat(50));
        }
        telemetry().reportEvent("TooBig", "x", "test", huge);
        // An empty type, value and mechanism with null tags is still written, under the default
        // names checked below.
        telemetry().reportEvent("", "", "", null);
        telemetry().reportEvent("Second Error!", "later", "ssl_error", null);
        drain();

        List<File> files = envelopeFiles();
        assertEquals(2, files.size());
        for (File file : files) {
            // Sixteen digits, a dash, four digits and .env; the checks below rely on the listing
            // giving the files in write order.
            assertTrue(file.getName(), file.getName().matches("\\d{16}-\\d{4}\\.env"));
        }
        assertFalse(new File(telemetry().eventStore.directory, files.get(0).getName() + ".tmp").exists());
        // an empty type is named DiagnosticIssue, and the unnamed mechanism "diagnostic"
        JSONObject first = envelopeEvent(files.get(0)).getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        assertEquals("DiagnosticIssue", first.getString("type"));
        assertEquals("diagnostic", first.getJSONObject("mechanism").getString("type"));
        // names keep only tag characters
        JSONObject second = envelopeEvent(files.get(1)).getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        // The space and the exclamation mark in "Second Error!" are removed.
        assertEquals("SecondError", second.getString("type"));
    }

    @Test
    public void envelopesCarryTheLastThirtyBreadcrumbsRedacted() throws Exception {
        for (int i = 0; i < 35; i++) {
            // Even i passes an empty level and odd i passes warning; every message carries a query
            // token that must not survive.
            telemetry().addLog("network", "probe " + i + " https://x.example/p?token=secret", i % 2 == 0 ? "" : "warning");
        }
        telemetry().reportEvent("WebViewSslError", "ssl", "ssl_error", null);
        drain();

        JSONArray crumbs = envelopeEvent(envelopeFiles().get(0)).getJSONObject("breadcrumbs").getJSONArray("values");
        assertEquals(30, crumbs.length());
        // Only the last 30 are kept, oldest first: probes 5 to 34.
        assertTrue(crumbs.getJSONObject(0).getString("message").startsWith("probe 5 "));
        assertTrue(crumbs.getJSONObject(29).getString("message").startsWith("probe 34 "));
        assertFalse(crumbs.toString().contains("secret"));
        // Probe 5 is odd, so its level is warning; probe 6 had an empty level, which becomes info.
        assertEquals("warning", crumbs.getJSONObject(0).getString("level"));
        assertEquals("info", crumbs.getJSONObject(1).getString("level"));
        assertEquals("network", crumbs.getJSONObject(1).getString("category"));
    }

    @Test
    public void crashEnvelopeKeepsFourCausesInnermostFirstAndStopsAtACycle() throws Exception {
        Throwable chain = new IOException("e5");
        // Builds e1 caused by e2, then e3, e4 and finally the IOException e5: five throwables, of
        // which the envelope keeps four.
        for (int i = 4; i >= 1; i--) {
            chain = new IllegalStateException("e" + i, chain);
        }
        crashOnThread(chain, "worker-a");
        IllegalArgumentException a = new IllegalArgumentException("a");
        IllegalStateException b = new IllegalStateException("b", a);
        // a and b are each other's cause, so a walk down the causes ends only if it notices the
        // repeat.
        a.initCause(b);
        crashOnThread(a, "worker-b");

        List<File> files = envelopeFiles();
        assertEquals(2, files.size());
        JSONArray values = envelopeEvent(files.get(0)).getJSONObject("exception").getJSONArray("values");
        // The kept four are e1 to e4, innermost first: index 0 is e4 and index 3 is the thrown e1,
        // while e5 is dropped. Only e1 carries a mechanism, marked unhandled.
        assertEquals(4, values.length());
        assertEquals("e4", values.getJSONObject(0).getString("value"));
        assertEquals("e1", values.getJSONObject(3).getString("value"));
        assertFalse(values.getJSONObject(0).has("mechanism"));
        assertFalse(values.getJSONObject(3).getJSONObject("mechanism").getBoolean("handled"));
        JSONArray cycle = envelopeEvent(files.get(1)).getJSONObject("exception").getJSONArray("values");
        // The walk stops on reaching a again, leaving the cause b and then the thrown a.
        assertEquals(2, cycle.length());
        assertEquals("b", cycle.getJSONObject(0).getString("value"));
        assertEquals("a", cycle.getJSONObject(1).getString("value"));
    }

    @Test
    public void flushWaitsThreeSecondsAfterAFlushAndAMinuteAfterAFailure() throws Exception {
        page.launch();
        drain();
        // The start's flush has just run, so this event is only queued.
        telemetry().sendEvent("ui.one", null, "s", "ok", null, null, null, null, null, null, null);
        drain();
        assertTrue(sink.events("ui.one").isEmpty());

        // After three seconds, the next send flushes both events.
        Page.idleFor(Duration.ofSeconds(3));
        telemetry().sendEvent("ui.two", null, "s", "ok", null, null, null, null, null, null, null);
        drain();
        assertEquals(1, sink.events("ui.one").size());
        assertEquals(1, sink.events("ui.two").size());

        page.site.upHosts.remove(ORIGIN_HOST); // the sink answers 503
        // The flush carrying ui.three fails against the 503. Thirty seconds later ui.four still
        // does not bring it out, even with the host back up.
        Page.idleFor(Duration.ofSeconds(3));
        telemetry().sendEvent("ui.three", null, "s", "ok", null, null, null, null, null, null, null);
        drain();
        page.site.upHosts.add(ORIGIN_HOST);
        Page.idleFor(Duration.ofSeconds(30));
        telemetry().sendEvent("ui.four", null, "s", "ok", null, null, null, null, null, null, null);
        drain();
        assertTrue(sink.events("ui.three").isEmpty());

        // Once a minute has passed since the failure, the next send uploads the held event along
        // with the new one.
        Page.idleFor(Duration.ofSeconds(30));
        telemetry().sendEvent("ui.five", null, "s", "ok", null, null, null, null, null, null, null);
        drain();
        assertEquals(1, sink.events("ui.three").size());
        assertEquals(1, sink.events("ui.five").size());
    }
}
