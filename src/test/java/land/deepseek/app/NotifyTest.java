/*
 * Robolectric tests for the app's background-task notifications, driven the way the page and the
 * system would drive them. A Page posts LandNotify requests over its bridge port. system() then
 * hands each queued service start to one BackgroundTaskService controller. The assertions read the
 * ongoing notification (id 1001) and the tagged alerts (id 2000) from the shadow
 * NotificationManager. press() fires an action's PendingIntent, with optional RemoteInput text,
 * and replays the starts it causes. The page-side effect is checked as the WebView's last
 * evaluated script, matched against script(). The page, service and startId fields are shared
 * within a test, and close() undoes them together with the static caches.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;
import android.os.Bundle;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.update.IconRenderer;
import app.update.AppNotifications;
import app.update.ProgressInfo;

/** The ongoing task notification, its actions, read-aloud, alerts, permission and routes. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * The Robolectric application, through whose shadow the tests grant or deny permissions and
     * read started services, started activities and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); every test calls open() first, because notify() and press() go through its
     * port and WebView.
     */
    private Page page;
    /**
     * Null until system() sees the first start, and set back to null once the service stopped
     * itself, so assertNull(service) checks that the service ended.
     */
    private ServiceController<BackgroundTaskService> service;
    /**
     * Grows by one for each delivered start, so every onStartCommand gets a new start id as it
     * would on a device.
     */
    private int startId;

    @After
    public void close() {
        // The service is destroyed before Page.close() runs reset(), which nulls
        // BackgroundTaskService.instance and taskState, so its teardown still sees that state.
        if (service != null) service.destroy();
        if (page != null) page.close();
        // These static caches outlive a test in the same JVM; clearing them keeps one test's alert
        // tags and rendered icons out of the next.
        AppNotifications.activeTags.clear();
        IconRenderer.bitmapCache.evictAll();
    }

    /**
     * With canNotify the POST_NOTIFICATIONS grant is in place before the app starts; without it
     * the permission stays denied, which the permission test relies on.
     */
    private Page open(boolean canNotify) throws Exception {
        if (canNotify) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // finish() plays the first load so the bridge port exists; post() would otherwise hit a
        // null port.
        page = Page.start().finish();
        return page;
    }

    /** The page's LandNotify request; the system then runs the service starts the app asked for. */
    private JSONObject notify(String request) throws Exception {
        // The request goes out first, then system() delivers any service start it caused. reply()
        // then returns the last LandNotify reply, which is an older one if this request got none.
        page.post("LandNotify", request);
        system();
        return page.reply("LandNotify");
    }

    private JSONObject tasks(String parts) throws Exception {
        // Builds a task-state request with id 1 by appending the fragments. tasks(REPLY) gives
        // {"id":1,"type":"task-state","reply":{...}}, and tasks("") sends no task at all.
        return notify("{\"id\":1,\"type\":\"task-state\"" + parts + "}");
    }

    /** Plays the system: service starts go to the service, a service that stopped itself is destroyed. */
    private void system() {
        Intent start;
        // Drains every queued start, since handling one start may queue another.
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            // The first start creates the service with its intent; later starts reuse that
            // instance, like starts sent to a running service.
            if (service == null) service = Robolectric.buildService(BackgroundTaskService.class, start).create();
            service.withIntent(start).startCommand(0, ++startId);
            // Runs what onStartCommand posted to the main looper before the next start is handled.
            Page.idle();
        }
        Page.idle();
        // After draining, a service that called stopSelf is destroyed and dropped, so a later
        // start creates a fresh instance.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** A tap on a notification's service button, with the text a RemoteInput adds when given. */
    private void press(Notification.Action action, String typed) throws Exception {
        // The fill intent is merged into the PendingIntent's own intent on send; left empty, the
        // action goes out unchanged.
        Intent fill = new Intent();
        if (typed != null) {
            Bundle results = new Bundle();
            // Keyed by the first RemoteInput, so typed text needs an action that carries one, or
            // the array access throws.
            results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), typed);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
        }
        action.actionIntent.send(app, 0, fill);
        // The press may target the service, so its start is delivered before the caller asserts.
        system();
    }

    private Notification ongoing() {
        // The ongoing notification is posted untagged with id 1001; null means it was cancelled or
        // never posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
    }

    private Notification alert(String tag) {
        // All alerts share id 2000 and differ by tag, category and sessionId joined by a colon,
        // e.g. "reply:s1".
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, 2000);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Notification.Action action(Notification n, String label) {
        // Matches the label with contentEquals because titles are CharSequences; a missing label
        // fails the test, and a notification without actions throws.
        for (Notification.Action a : n.actions) if (label.contentEquals(a.title)) return a;
        throw new AssertionError("no action " + label);
    }

    private static int code(Notification.Action a) {
        // The request code of the action's PendingIntent, which requestCodesKeepEachIntentApart
        // checks.
        return shadowOf(a.actionIntent).getRequestCode();
    }

    /** What NativeActionTask evaluates in the page for an action's message. */
    private static String script(String json) {
        // Calls window.__landNativeAction if the page defined it; otherwise it parks the message
        // in __landPendingAction for the page to take later. Errors are swallowed. Exact string
        // equality ties these tests to this template.
        return "(function(){try{if(typeof window.__landNativeAction==='function')window.__landNativeAction("
                + json + ");else window.__landPendingAction=" + json + ";}catch(e){}})()";
    }

    private String lastScript() {
        // Tests take it before an action and compare it after; an unchanged value means nothing
        // reached the page.
        return page.web().getLastEvaluatedJavascript();
    }

    /**
     * Each fragment begins with a comma so it can follow the type field inside tasks().
     */
    private static final String REPLY = ",\"reply\":{\"sessionId\":\"s1\",\"title\":\"写一首诗\",\"text\":\"第二段生成中\"}";
    private static final String IMPORT = ",\"import\":{\"title\":\"导入官网历史\",\"detail\":\"37/120 页\",\"importedPages\":37,\"total\":120}";
    private static final String TTS = ",\"tts\":{\"title\":\"朗读：写一首诗\",\"text\":\"床前明月光\",\"playing\":true}";
    private static final String TTS_PAUSED = ",\"tts\":{\"title\":\"朗读\",\"text\":\"床前明月光\",\"paused\":true}";
    /**
     * Left without its closing brace so a test can append a reason before adding "}".
     */
    private static final String ALERT = "{\"id\":2,\"type\":\"show-alert\",\"category\":\"reply\",\"sessionId\":\"s1\","
            + "\"title\":\"写一首诗\",\"body\":\"床前明月光，疑是地上霜。\",\"copyText\":\"  床前明月光 \",\"readAloud\":true,"
            + "\"icon\":{\"type\":\"preset\",\"id\":\"spark\",\"color\":\"#4D6BFE\"}";

    @Test
    public void eachTaskShowsTheOngoingNotificationItsStateImplies() throws Exception {
        open(false);
        // The reply echoes the request id with ok true.
        assertEquals("{\"id\":1,\"ok\":true}", tasks(REPLY).toString());
        Notification n = ongoing();
        assertEquals("写一首诗", title(n));
        assertEquals("第二段生成中", text(n));
        assertEquals(Notification.CATEGORY_PROGRESS, n.category);
        // A reply carries no page counts, so its bar is indeterminate.
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("停止生成", n.actions[0].title.toString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.get().getForegroundServiceType());

        tasks(IMPORT);
        n = ongoing();
        assertEquals("导入官网历史", title(n));
        assertEquals("37/120 页", text(n));
        // For import, max is total (120) and progress is importedPages (37).
        assertEquals(120, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(37, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("暂停导入", n.actions[0].title.toString());

        tasks(TTS);
        n = ongoing();
        assertEquals("朗读：写一首诗", title(n));
        assertEquals("床前明月光", text(n));
        assertEquals(Notification.CATEGORY_TRANSPORT, n.category);
        assertEquals("暂停", n.actions[0].title.toString());
        assertEquals("停止", n.actions[1].title.toString());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.get().getForegroundServiceType());
        // Reading aloud runs as media playback and keeps a media session for system controls.
        assertNotNull(service.get().mediaSession);

        // Two tasks fold into a summary without buttons, and the foreground type is the OR of both
        // types.
        tasks(REPLY + TTS);
        n = ongoing();
        assertEquals("2 项后台任务进行中", title(n));
        assertEquals("生成回复 · 语音朗读", text(n));
        assertEquals(0, n.actions == null ? 0 : n.actions.length);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                service.get().getForegroundServiceType());
    }

    @Test
    public void eachActionButtonReachesThePageAsItsScript() throws Exception {
        open(true);
        tasks(REPLY);
        // No typed text, so the action is sent without RemoteInput results.
        press(ongoing().actions[0], null);
        assertEquals(script("{\"type\":\"stop-chat\",\"sessionId\":\"s1\"}"), lastScript());
        tasks(IMPORT);
        press(ongoing().actions[0], null);
        assertEquals(script("{\"type\":\"pause-import\"}"), lastScript());
        tasks(TTS);
        press(ongoing().actions[0], null);
        assertEquals(script("{\"type\":\"pause-tts\"}"), lastScript());
        press(ongoing().actions[1], null);
        assertEquals(script("{\"type\":\"stop-tts\"}"), lastScript());
        tasks(TTS_PAUSED);
        press(ongoing().actions[0], null);
        assertEquals(script("{\"type\":\"resume-tts\"}"), lastScript());
        // the system's media controls (lock screen, headset) call the session's callback
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(service.get().mediaSession, "mCbStub"), "onStop",
                ClassParameter.from(String.class, "com.android.systemui"), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 1000));
        // Lets the callback's work on the main looper run before the page's last script is read.
        Page.idle();
        assertEquals(script("{\"type\":\"stop-tts\"}"), lastScript());

        // Closing ALERT with no reason gives the normal reply alert, which has the read-aloud
        // button.
        notify(ALERT + "}");
        press(action(alert("reply:s1"), "朗读"), null);
        assertEquals(script("{\"type\":\"read-aloud\",\"sessionId\":\"s1\"}"), lastScript());
        // With reason failed the alert offers retry instead.
        notify(ALERT + ",\"reason\":\"failed\"}");
        press(action(alert("reply:s1"), "重试"), null);
        assertEquals(script("{\"type\":\"retry-chat\",\"sessionId\":\"s1\"}"), lastScript());

        // cancel-update goes to the updater, not the page
        tasks("");
        // ProgressInfo(version, percent, downloaded, total): 4L<<20 and 10L<<20 are 4 and 10 MiB,
        // which the progress test shows as "4.0 MB / 10.0 MB (40%)".
        page.activity.updater.progressListener.accept(new ProgressInfo("1.2.0", 40, 4L << 20, 10L << 20));
        system();
        press(action(ongoing(), "取消下载"), null);
        // Cancelling the download sets both updater flags; no script reaches the page.
        assertTrue(page.activity.updater.cancelFlag.get());
        assertTrue(page.activity.updater.abortFlag.get());

        // a page outside the app's origins never gets an action
        tasks(REPLY);
        // The WebView now shows a page outside the app's origins. The snapshot is taken after the
        // load, so any script the press caused would change it.
        page.activity.webView.loadUrl("https://outside.example/");
        String before = lastScript();
        press(ongoing().actions[0], null);
        assertEquals(before, lastScript());
    }

    @Test
    public void inlineReplyReachesThePageOrOpensTheClosedAppOnTheSession() throws Exception {
        open(true);
        notify(ALERT + "}");
        Notification.Action reply = action(alert("reply:s1"), "回复");
        String before = lastScript();
        // Whitespace-only text sends nothing, yet the alert is dismissed and no service is left
        // running.
        press(reply, "   ");
        assertEquals(before, lastScript());
        assertNull(alert("reply:s1"));
        assertNull(service);
        // The text is trimmed before it reaches the page, and the ongoing notification shows a
        // sending placeholder.
        press(reply, "  再详细一点 ");
        assertEquals(script("{\"type\":\"inline-reply\",\"sessionId\":\"s1\",\"text\":\"再详细一点\"}"), lastScript());
        assertNull(alert("reply:s1"));
        assertEquals("正在发送追问…", title(ongoing()));

        // With the activity gone there is no page, so the press launches MainActivity carrying the
        // route and the pending action as extras.
        page.controller.pause().stop().destroy();
        press(reply, "换个角度");
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("session", launch.getStringExtra("land.deepseek.extra.ROUTE_KIND"));
        assertEquals("s1", launch.getStringExtra("land.deepseek.extra.ROUTE_ID"));
        assertEquals("inline-reply", launch.getStringExtra("land.deepseek.extra.PENDING_ACTION"));

        // The launch intent is replayed into a new activity. Its start executor is drained and the
        // load finished, and page-ready on LandNative releases the kept inline reply.
        page.controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        page.activity = page.controller.get();
        page.activity.executor.submit(() -> { }).get();
        Page.idle();
        page.finish().post("LandNative", "{\"id\":3,\"type\":\"page-ready\"}");
        assertEquals(script("{\"type\":\"inline-reply\",\"sessionId\":\"s1\",\"text\":\"换个角度\"}"), lastScript());
    }

    @Test
    public void copyPutsTheReplyOnTheClipboardAndDismissesTheAlert() throws Exception {
        open(true);
        notify(ALERT + "}");
        press(action(alert("reply:s1"), "复制"), null);
        // copyText is trimmed before it goes on the clipboard.
        assertEquals("床前明月光", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制回复", ShadowToast.getTextOfLatestToast());
        assertNull(alert("reply:s1"));
        // started only for the copy, the service stops again
        assertNull(service);
        // Both the controller and the static instance are cleared once the copy-only start ends.
        assertNull(BackgroundTaskService.instance);
    }

    @Test
    public void unpluggingHeadphonesPausesReading() throws Exception {
        open(false);
        tasks(TTS);
        // The broadcast a device sends when audio output is about to switch to the speaker.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Page.idle();
        assertEquals(script("{\"type\":\"pause-tts\"}"), lastScript());
        // Pausing also gives up audio focus, and the abandon request is recorded.
        assertFalse(service.get().hasAudioFocus);
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void losingAudioFocusPausesReading() throws Exception {
        open(false);
        tasks(TTS);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        String before = lastScript();
        // Gaining focus changes nothing; only a loss pauses reading.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Page.idle();
        assertEquals(before, lastScript());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Page.idle();
        assertEquals(script("{\"type\":\"pause-tts\"}"), lastScript());
        assertFalse(service.get().hasAudioFocus);
    }

    /** The system's permission dialog answers the request the app started. */
    private void answerPermission(boolean granted) {
        // The permission request shows up as a started activity whose names extra lists the
        // notification permission.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // The grant is applied before the result arrives, so the app's own permission check agrees
        // with the result.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.POST_NOTIFICATIONS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the dialog's answer to the activity as a RESULT_OK result with the
        // per-permission results array.
        shadowOf(page.activity).receiveResult(asked, Activity.RESULT_OK, result);
        Page.idle();
    }

    @Test
    public void notificationPermissionIsAskedAndAnswered() throws Exception {
        open(false);
        // Before any dialog, prompted is false.
        assertEquals("{\"id\":4,\"granted\":false,\"prompted\":false}",
                notify("{\"id\":4,\"type\":\"notification-permission\"}").toString());
        // Posted without system(), and the queued start is cleared, so later service starts can
        // only come from the resync after a grant.
        page.post("LandNotify", "{\"id\":1,\"type\":\"task-state\"" + REPLY + "}");
        shadowOf(app).clearStartedServices();

        // asked, then refused: answered once, no resync
        page.post("LandNotify", "{\"id\":5,\"type\":\"request-notification-permission\"}");
        // Only the id 4 and id 1 replies exist; the request's reply waits for the dialog's answer.
        assertEquals(2, page.replies("LandNotify").size());
        answerPermission(false);
        assertEquals("{\"id\":5,\"granted\":false,\"prompted\":true}", page.reply("LandNotify").toString());
        // A denial queues no service start.
        assertNull(shadowOf(app).getNextStartedService());

        // asked again, granted: answered, and the running tasks get their notification
        page.post("LandNotify", "{\"id\":6,\"type\":\"request-notification-permission\"}");
        answerPermission(true);
        system();
        assertEquals("{\"id\":6,\"granted\":true,\"prompted\":true}", page.reply("LandNotify").toString());
        // Four replies in all: ids 4, 1, 5 and 6.
        assertEquals(4, page.replies("LandNotify").size());
        assertTrue(app.getSharedPreferences("app-notifications", 0).getBoolean("prompted", false));
        assertEquals("写一首诗", title(ongoing()));
    }

    @Test
    public void tappingANotificationOpensItsPage() throws Exception {
        open(true);
        // Switches the alert to category ticket with routeId t-9, so its tag becomes "ticket:s1".
        notify(ALERT.replace("\"category\":\"reply\"", "\"category\":\"ticket\",\"routeId\":\"t-9\"") + "}");
        tasks(IMPORT);
        String before = lastScript();
        alert("ticket:s1").contentIntent.send();
        // The content intent starts MainActivity; newIntent hands it to the running activity as a
        // device would.
        page.controller.newIntent(shadowOf(app).getNextStartedActivity());
        Page.idle();
        // kept until the page says it is ready
        assertEquals(before, lastScript());
        page.post("LandNative", "{\"id\":3,\"type\":\"page-ready\"}");
        // The route kept while waiting is sent on page-ready, with tickets as the route and
        // routeId as the id.
        assertEquals(script("{\"type\":\"open-route\",\"route\":\"tickets\",\"id\":\"t-9\"}"), lastScript());

        ongoing().contentIntent.send();
        page.controller.newIntent(shadowOf(app).getNextStartedActivity());
        Page.idle();
        // The ongoing notification for an import opens the import route with an empty id.
        assertEquals(script("{\"type\":\"open-route\",\"route\":\"import\",\"id\":\"\"}"), lastScript());
    }

    @Test
    public void theServiceStopsWhenTheTasksEnd() throws Exception {
        open(false);
        tasks(REPLY + TTS);
        BackgroundTaskService running = service.get();
        tasks("");
        // Ending all tasks leaves the foreground state, removes the notification, drops the media
        // session and lets the service stop itself.
        assertTrue(shadowOf(running).isForegroundStopped());
        assertNull(ongoing());
        assertNull(running.mediaSession);
        assertNull(service);
        assertNull(BackgroundTaskService.instance);
    }

    @Test
    public void titleTextAndProgressFollowTheTasks() throws Exception {
        open(false);
        // percent 40 gives max 100 and progress 40.
        page.activity.updater.progressListener.accept(new ProgressInfo("1.2.0", 40, 4L << 20, 10L << 20));
        system();
        Notification n = ongoing();
        assertEquals("正在下载更新 1.2.0", title(n));
        assertEquals("4.0 MB / 10.0 MB (40%)", text(n));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        // An empty version and zero sizes give the generic title and an indeterminate bar.
        page.activity.updater.progressListener.accept(new ProgressInfo("", 0, 0L, 0L));
        system();
        assertEquals("正在下载应用更新", title(ongoing()));
        assertEquals("正在下载…", text(ongoing()));
        assertTrue(ongoing().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        // count 3 adds "(3)" to the reply label. With the update at 0% there are four tasks, and
        // the summary shows no bar (max 0).
        tasks(REPLY.replace("\"sessionId\"", "\"count\":3,\"sessionId\"") + IMPORT + TTS);
        assertEquals("4 项后台任务进行中", title(ongoing()));
        assertEquals("生成回复(3) · 历史导入 · 语音朗读 · 更新下载 0%", text(ongoing()));
        assertEquals(0, ongoing().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Null progress removes the download task. An import without total or title falls back to
        // a default title and an indeterminate bar.
        page.activity.updater.progressListener.accept(null);
        tasks(",\"import\":{\"importedPages\":5}");
        n = ongoing();
        assertEquals("历史导入", title(n));
        assertEquals("正在导入…", text(n));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void requestCodesKeepEachIntentApart() throws Exception {
        open(true);
        tasks(TTS);
        Notification n = ongoing();
        // The ongoing notification's content intent uses request code 101.
        assertEquals(101, shadowOf(n.contentIntent).getRequestCode());
        // Action codes are 200 + |hash % 50|, so they fall in 200..249. The stop button's fixed
        // 260 lies outside that range.
        assertEquals(Math.abs("pause-tts".hashCode() % 50) + 200, code(n.actions[0]));
        assertEquals(260, code(n.actions[1]));
        tasks(REPLY);
        assertEquals(Math.abs("stop-chat".hashCode() % 50) + 200, code(ongoing().actions[0]));

        // Alert codes start at 1000 + |hash(tag) % 50000|, so 1000..50999. Actions follow at
        // offsets: recharge 1, retry 2, reply 3, copy 4, read aloud 5.
        int base = Math.abs("reply:s1".hashCode() % 50000) + 1000;
        notify(ALERT + "}");
        n = alert("reply:s1");
        assertEquals(base, shadowOf(n.contentIntent).getRequestCode());
        assertEquals(base + 3, code(action(n, "回复")));
        assertEquals(base + 4, code(action(n, "复制")));
        assertEquals(base + 5, code(action(n, "朗读")));
        // Reply alerts go to reply_alerts; other categories, such as billing, use service_alerts.
        assertEquals("reply_alerts", n.getChannelId());
        notify(ALERT + ",\"reason\":\"failed\"}");
        assertEquals(base + 2, code(alert("reply:s1").actions[0]));
        assertEquals(1, alert("reply:s1").actions.length);
        // insufficient_balance adds a recharge button that opens the recharge route.
        notify(ALERT + ",\"reason\":\"insufficient_balance\"}");
        Notification.Action recharge = action(alert("reply:s1"), "去充值");
        assertEquals(base + 1, code(recharge));
        assertEquals("recharge", shadowOf(recharge.actionIntent).getSavedIntent().getStringExtra("land.deepseek.extra.ROUTE_KIND"));
        notify(ALERT.replace("\"category\":\"reply\"", "\"category\":\"billing\"") + "}");
        assertEquals("service_alerts", alert("billing:s1").getChannelId());
        // Billing alerts carry no buttons.
        assertNull(alert("billing:s1").actions);
    }

    @Test
    public void placeholdersFromNotificationActionsTimeOutAfter12Seconds() throws Exception {
        open(true);
        notify(ALERT + "}");
        press(action(alert("reply:s1"), "朗读"), null);
        assertEquals("准备朗读…", text(ongoing()));
        // At 11999 ms the placeholder is still shown; one more millisecond reaches 12 s, removes
        // it and lets the service stop.
        Page.idleFor(Duration.ofMillis(11999));
        assertNotNull(ongoing());
        Page.idleFor(Duration.ofMillis(1));
        system();
        assertNull(ongoing());
        assertNull(service);

        // a reply started from the retry button, then answered by the page before the timeout
        notify(ALERT + ",\"reason\":\"failed\"}");
        press(action(alert("reply:s1"), "重试"), null);
        assertEquals("正在重试生成…", title(ongoing()));
        // A real task-state before the timeout replaces the placeholder, so the later timeout
        // leaves the reply showing.
        tasks(REPLY);
        Page.idleFor(Duration.ofSeconds(13));
        assertEquals("写一首诗", title(ongoing()));
    }

    @Test
    public void replyAlertsGetAConversationShortcutThatThePageRemoves() throws Exception {
        open(true);
        notify(ALERT + "}");
        // The shortcut id is "chat_" plus the hex hash of the alert tag.
        String id = "chat_" + Integer.toHexString("reply:s1".hashCode());
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        assertEquals(id, shortcuts.getDynamicShortcuts().get(0).getId());
        assertEquals(id, alert("reply:s1").getShortcutId());
        assertEquals("{\"id\":7,\"ok\":true}", notify("{\"id\":7,\"type\":\"remove-shortcut\",\"sessionId\":\"s1\"}").toString());
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
        // remove-shortcut also drops the id from the "ids" set in the app-shortcuts preferences.
        assertFalse(app.getSharedPreferences("app-shortcuts", 0).getStringSet("ids", java.util.Collections.emptySet()).contains(id));
        notify("{\"id\":8,\"type\":\"cancel-alert\",\"sessionId\":\"s1\"}");
        assertNull(alert("reply:s1"));

        // without the permission nothing is posted
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notify(ALERT + "}");
        assertNull(alert("reply:s1"));
    }
}
