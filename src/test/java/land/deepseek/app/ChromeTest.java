/*
 * Robolectric tests of the main activity's WebView chrome and clients: popups shown in a preview
 * dialog, the microphone permission, the file chooser, downloads, console-error telemetry, and how
 * a lost or hung renderer is rebuilt or becomes an error state. Each test starts from a chat page
 * that has finished loading and posted page-ready. It then drives the clients through the shadow
 * WebView as the system would, and moves the main looper's clock with Page.idleFor to cross the
 * time limits. The nested classes at the end play the system's side: renderer-gone details, a
 * render process, a permission request and file-chooser parameters.
 */
package land.deepseek.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewRenderProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.update.RenderWatchdogClient;
import app.update.WebTelemetry;

/** The main WebView's chrome (popups, microphone, files, downloads, console) and renderer loss and hangs. */
@RunWith(RobolectricTestRunner.class)
public class ChromeTest {
    /**
     * The app's own origin: links under it return to the main view, and only it may ask for the
     * microphone.
     */
    private static final String ORIGIN = "https://web.mainsite.example";
    private static final String CHAT = ORIGIN + "/a/chat/s/42";
    /**
     * The platform's PermissionRequest.RESOURCE_AUDIO_CAPTURE value.
     */
    private static final String AUDIO = "android.webkit.resource.AUDIO_CAPTURE";

    private Page page;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Page.start with no host, unlike BridgeTest; the URL is set below with loadUrl.
        page = Page.start();
        activity = page.activity;
        WebView view = activity.webView;
        WebViewClient shell = shadowOf(view).getWebViewClient();
        // The shell reset page acknowledges its reset, so later loads go straight to the page asked for.
        shell.shouldInterceptRequest(view, Page.request("POST", ORIGIN + "/land-shell-reset", false, Collections.emptyMap()));
        // The user is on a chat; the page finishes and tells the app it is up.
        view.loadUrl(CHAT);
        // Finishing gives the page a port, so page-ready can be posted on LandNative.
        page.finish();
        page.post("LandNative", "{\"id\":1,\"type\":\"page-ready\"}");
    }

    @After
    public void stop() {
        page.close();
    }

    private WebChromeClient chrome() {
        // Read through the shadow on each call, because a renderer loss replaces activity.webView.
        return shadowOf(activity.webView).getWebChromeClient();
    }

    /** The main renderer goes away, as WebView reports it to the view's client. */
    private boolean gone(boolean crashed) {
        WebView view = activity.webView;
        // Returns the client's answer. True means the app handled the loss; a false answer would
        // let the platform end the app.
        return shadowOf(view).getWebViewClient().onRenderProcessGone(view, new Gone(crashed));
    }

    private boolean errorShown(String title) {
        // Both checks are needed: the title tells the crash error state apart from the hang one.
        return activity.errorView.getVisibility() == View.VISIBLE && title.equals(activity.errorTitle.getText().toString());
    }

    private WebView openPopup() {
        WebView main = activity.webView;
        // The transport carries the new WebView back to the caller once the app sets it.
        WebView.WebViewTransport transport = main.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, transport);
        // The arguments are isDialog false and isUserGesture true; popupRules shows that a false
        // gesture is refused.
        assertTrue(chrome().onCreateWindow(main, false, true, message));
        // Runs the work the app posted so the dialog is up before the popup is returned.
        Page.idle();
        return transport.getWebView();
    }

    // --- the jobs ---

    @Test
    public void popupOpensAndItsAppLinkReturnsToTheMainWebView() {
        WebView popup = openPopup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(popup);
        assertTrue(dialog.isShowing());
        assertSame(dialog, activity.previewDialog);

        String link = ORIGIN + "/a/chat/s/7";
        // True means the app took the link over: a link under ORIGIN is loaded in the main view
        // instead of the popup.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Page.request("GET", link, true, Collections.emptyMap())));
        Page.idle();

        assertEquals(link, shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
        assertNull(activity.previewDialog);
        // Closing the dialog also destroys the popup's WebView.
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void microphoneRequestIsGrantedWhenTheUserAllowsIt() {
        // Audio and video are asked together; only audio is granted below.
        Audio request = new Audio(ORIGIN, AUDIO, "android.webkit.resource.VIDEO_CAPTURE");
        chrome().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // Nothing is granted until the user answers the system prompt.
        assertNull(request.granted);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Both the permission state and the activity callback are set, as the system would do
        // after its dialog.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertArrayEquals(new String[]{AUDIO}, request.granted);
        assertNull(activity.pendingPermissionRequest);
    }

    @Test
    public void microphoneRequestIsDeniedWithItsToastWhenTheUserRefuses() {
        Audio request = new Audio(ORIGIN, AUDIO);
        chrome().onPermissionRequest(request);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO refused, the request is denied and the toast is shown instead of a
        // grant.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(request.denied);
        assertNull(request.granted);
        assertEquals("麦克风未授权，可在系统设置中开启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenFilesReachThePagesCallback() {
        List<Uri[]> answers = new ArrayList<>();
        // Mode 1 is FileChooserParams.MODE_OPEN_MULTIPLE, which is why the picker allows several
        // picks.
        assertTrue(chrome().onShowFileChooser(activity.webView, answers::add, new Files(1, "image/png,image/jpeg")));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri a = Uri.parse("content://com.android.providers.media.documents/document/image%3A12");
        Uri b = Uri.parse("content://com.android.providers.media.documents/document/image%3A13");
        // The picks come back as clip data: the first URI makes the clip and the second is added
        // as an item.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked(clip));

        // One callback call carries both URIs, and the activity drops the callback once it is
        // answered.
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{a, b}, answers.get(0));
        assertNull(activity.filePathCallback);
    }

    @Test
    public void pageDownloadGoesToTheDownloadManager() {
        String url = ORIGIN + "/files/report?id=9";
        // The cookie is set so the queued request can be checked for a Cookie header.
        android.webkit.CookieManager.getInstance().setCookie(url, "session=abc");
        // Arguments: URL, user agent, Content-Disposition, MIME type and length.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234L);

        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        android.database.Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        DownloadManager.Request request = shadowOf(manager).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        // The title is the filename from Content-Disposition, not the last part of the URL.
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().stream()
                .anyMatch(h -> "Cookie".equals(h.first) && h.second.contains("session=abc")));
        assertEquals("开始下载 report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rendererCrashRebuildsOnTheRestoreUrlAndTheThirdInAMinuteShowsTheDialog() {
        // Times: crash at 0 s rebuilds, crash at 10 s rebuilds, crash at 20 s is the third within
        // a minute, so the view stays gone and the error state shows.
        WebView lost = activity.webView;
        assertTrue(gone(true));
        // The view is dropped at once, but the rebuild is posted and only happens on Page.idle.
        assertNull(activity.webView);
        assertTrue(shadowOf(lost).wasDestroyCalled());
        Page.idle();
        assertNotSame(lost, activity.webView);
        assertEquals(CHAT, shadowOf(activity.webView).getLastLoadedUrl());

        Page.idleFor(Duration.ofSeconds(10));
        gone(true);
        Page.idle();
        assertNotNull(activity.webView);
        Page.idleFor(Duration.ofSeconds(10));
        gone(true);
        Page.idle();

        assertNull(activity.webView);
        assertTrue(errorShown("页面渲染异常"));
        // restoreUrl still holds the chat, so a later retry can reopen it.
        assertEquals(CHAT, activity.restoreUrl);
    }

    @Test
    public void hangPastTwelveSecondsShowsTheErrorState() {
        // This process refuses to end, so the hang must turn into the error state.
        RenderProcess process = new RenderProcess(false);
        new RenderWatchdogClient(0, activity).onRenderProcessUnresponsive(activity.webView, new v.s(process));
        // At 11 s, under the 12 s limit, there is no error; at 13 s terminate has been asked, has
        // failed, and the error shows.
        Page.idleFor(Duration.ofSeconds(11));
        assertFalse(errorShown("页面渲染无响应"));

        Page.idleFor(Duration.ofSeconds(2));
        assertTrue(process.asked);
        assertTrue(errorShown("页面渲染无响应"));
    }

    // --- the rules ---

    @Test
    public void popupRules() {
        // no popup without a user gesture
        WebView main = activity.webView;
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, main.new WebViewTransport());
        // Without a user gesture the popup is refused and no dialog is made.
        assertFalse(chrome().onCreateWindow(main, false, false, message));
        assertNull(activity.previewDialog);

        // a second popup replaces the first; a link out of the app opens outside and closes it
        WebView first = openPopup();
        Dialog firstDialog = activity.previewDialog;
        // A second popup closes the first dialog and destroys its WebView.
        WebView popup = openPopup();
        assertFalse(firstDialog.isShowing());
        assertTrue(shadowOf(first).wasDestroyCalled());
        String out = "https://elsewhere.example/doc";
        // A link outside ORIGIN is handed to an ACTION_VIEW intent, and the popup closes.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Page.request("GET", out, true, Collections.emptyMap()));
        Page.idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(out), opened.getData());
        assertNull(activity.previewDialog);

        // a download in a popup starts and closes it
        popup = openPopup();
        Dialog dialog = activity.previewDialog;
        // A download from a popup is queued like one from the main view, and then the popup
        // closes.
        shadowOf(popup).getDownloadListener().onDownloadStart(ORIGIN + "/files/a.txt", "UA", null, "text/plain", 1L);
        assertEquals(1, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertFalse(dialog.isShowing());

        // a popup renderer loss closes it with its toast, and leaves the main WebView alone
        popup = openPopup();
        dialog = activity.previewDialog;
        // The popup's own client handles the loss, so the main view's crash counting is not
        // involved.
        assertTrue(shadowOf(popup).getWebViewClient().onRenderProcessGone(popup, new Gone(true)));
        assertFalse(dialog.isShowing());
        assertNull(activity.previewDialog);
        assertSame(main, activity.webView);
        assertEquals("预览页面已关闭，请重新打开", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void microphoneRules() {
        // a foreign origin, or a request without audio, is denied without asking
        Audio foreign = new Audio("https://elsewhere.example", AUDIO);
        // The foreign origin is denied even though it asks for audio.
        chrome().onPermissionRequest(foreign);
        Audio video = new Audio(ORIGIN, "android.webkit.resource.VIDEO_CAPTURE");
        // Video alone is denied for ORIGIN too.
        chrome().onPermissionRequest(video);
        assertTrue(foreign.denied && video.denied);
        // Neither case reached the system prompt.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // one request at a time: a second while the first waits is denied; a cancelled one is dropped
        Audio first = new Audio(ORIGIN, AUDIO);
        chrome().onPermissionRequest(first);
        Audio second = new Audio(ORIGIN, AUDIO);
        // The second request is denied while the first still waits as pendingPermissionRequest.
        chrome().onPermissionRequest(second);
        assertTrue(second.denied);
        assertSame(first, activity.pendingPermissionRequest);
        // Cancelling from the page clears the pending slot, so a later request can ask again.
        chrome().onPermissionRequestCanceled(first);
        assertNull(activity.pendingPermissionRequest);

        // with RECORD_AUDIO held, audio is granted at once
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Audio held = new Audio(ORIGIN, AUDIO);
        // The permission is already held, so the grant comes with no prompt and no pending
        // request.
        chrome().onPermissionRequest(held);
        assertArrayEquals(new String[]{AUDIO}, held.granted);
    }

    @Test
    public void fileChooserRules() {
        // Maps the .pdf extension so that the ".pdf" accept entry becomes application/pdf.
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        List<Uri[]> earlier = new ArrayList<>();
        // Mode 0 is FileChooserParams.MODE_OPEN, a single pick.
        chrome().onShowFileChooser(activity.webView, earlier::add, new Files(0, ".pdf"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", picker.getType());
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));

        // a new chooser answers the earlier callback with null; a cancel answers null; file: URIs never reach the page
        List<Uri[]> answers = new ArrayList<>();
        // Opening a new chooser answers the earlier callback with null, so the page is not left
        // waiting.
        chrome().onShowFileChooser(activity.webView, answers::add, new Files(1, "*/*"));
        assertEquals(Collections.singletonList(null), earlier);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                picked(ClipData.newRawUri("", Uri.parse("file:///data/data/land.deepseek.app/shared_prefs/a.xml"))));
        chrome().onShowFileChooser(activity.webView, answers::add, new Files(0, "*/*"));
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // The file: pick and the cancel each answer once with null.
        assertEquals(java.util.Arrays.asList(null, null), answers);

        // no picker app: null at once, and the message
        shadowOf(activity.getApplication()).checkActivities(true);
        List<Uri[]> none = new ArrayList<>();
        // It still returns true, because it answers the callback itself, with null, at once.
        assertTrue(chrome().onShowFileChooser(activity.webView, none::add, new Files(0, "*/*")));
        assertEquals(Collections.singletonList(null), none);
        assertNull(activity.filePathCallback);
        assertEquals("未找到文件选择器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rendererLossCountsStartOverAfterFifteenQuietSeconds() {
        // Times: crash at 0 s and 10 s, then 15 quiet seconds to a crash at 25 s. Three crashes
        // fall within one minute, yet the count has started over, so the view is rebuilt.
        gone(true);
        Page.idleFor(Duration.ofSeconds(10));
        gone(true);
        Page.idleFor(Duration.ofSeconds(15));
        gone(true);
        Page.idle();
        assertNotNull(activity.webView);
        assertFalse(activity.errorView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void crashesOlderThanAMinuteNoLongerCount() {
        // Times: crash at 0 s, kills at 14, 28 and 42 s, crashes at 56 and 70 s. Each gap is 14 s,
        // under the 15 s quiet reset, so counts are never cleared by quiet time.
        gone(true);
        for (int i = 0; i < 3; i++) {
            Page.idleFor(Duration.ofSeconds(14));
            gone(false);
        }
        Page.idleFor(Duration.ofSeconds(14));
        gone(true);
        Page.idleFor(Duration.ofSeconds(14));
        // the first crash is 70 s old: two crashes in the minute, so the view is rebuilt
        gone(true);
        Page.idle();
        assertNotNull(activity.webView);
        assertFalse(activity.errorView.getVisibility() == View.VISIBLE);

        // four foreground kills within the minute trip the breaker as well
        for (int i = 0; i < 3; i++) {
            Page.idleFor(Duration.ofSeconds(10));
            gone(false);
        }
        Page.idle();
        assertNull(activity.webView);
        assertTrue(errorShown("页面渲染异常"));
    }

    @Test
    public void rendererLossDropsTheLostPagesTransfer() throws Exception {
        // A download is started on the page's port, so the bridge holds a transfer for it.
        page.post("LandNative", "{\"id\":2,\"type\":\"download-start\",\"name\":\"a.txt\",\"mime\":\"text/plain\",\"size\":3}");
        assertFalse(page.reply("LandNative").has("error"));
        gone(true);
        Page.idle();
        // the rebuilt view's page finishes and gets its own port
        page.finish();
        page.post("LandNative", "{\"id\":3,\"type\":\"download-chunk\",\"data\":\"YWJj\"}");
        // The rebuilt page's chunk is refused: the transfer belonged to the lost renderer.
        assertEquals("文件传输未开始", page.reply("LandNative").getString("error"));
    }

    @Test
    public void rendererLostInTheBackgroundIsRebuiltOnReturn() {
        // The activity is in the background before its renderer is lost.
        page.controller.pause().stop();
        assertTrue(gone(true));
        // Even after 30 s, nothing is rebuilt in the background; restartPending records the
        // rebuild still owed.
        Page.idleFor(Duration.ofSeconds(30));
        assertNull(activity.webView);
        assertTrue(activity.restartPending);

        // Coming back to the foreground does the rebuild, on the saved chat URL.
        page.controller.start().resume();
        Page.idle();
        assertNotNull(activity.webView);
        assertEquals(CHAT, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void softwareFallbackHoldsForTheWebViewVersionItWasRecordedFor() {
        // The crash happens under this WebView version, and the fallback to software rendering is
        // recorded for it.
        ShadowWebView.setCurrentWebViewPackage(webView("120.0.6099.43"));
        gone(true);
        Page.idle();
        assertTrue(activity.softwareRender);
        assertEquals(View.LAYER_TYPE_SOFTWARE, activity.webView.getLayerType());

        // the same WebView again: still software
        Page.idleFor(Duration.ofSeconds(20));
        gone(false);
        Page.idle();
        assertTrue(activity.softwareRender);

        // an updated WebView: the record no longer applies and is dropped
        ShadowWebView.setCurrentWebViewPackage(webView("121.0.6167.71"));
        Page.idleFor(Duration.ofSeconds(20));
        gone(false);
        Page.idle();
        assertFalse(activity.softwareRender);
        // The stored record is removed, not just ignored.
        assertFalse(activity.getSharedPreferences("webview-compat", 0).contains("software_fallback_version_key"));
    }

    @Test
    public void hangRules() {
        // answering again within 12 s cancels the check
        RenderProcess process = new RenderProcess(true);
        RenderWatchdogClient watchdog = new RenderWatchdogClient(0, activity);
        watchdog.onRenderProcessUnresponsive(activity.webView, new v.s(process));
        Page.idleFor(Duration.ofSeconds(5));
        // The renderer answers again at 5 s, so by 15 s terminate was never asked.
        watchdog.onRenderProcessResponsive(activity.webView);
        Page.idleFor(Duration.ofSeconds(10));
        assertFalse(process.asked);

        // a renderer that can be ended is ended, with no error state
        watchdog.onRenderProcessUnresponsive(activity.webView, new v.s(process));
        // At 13 s the hang is past 12 s: terminate is asked, succeeds, and no error state follows.
        Page.idleFor(Duration.ofSeconds(13));
        assertTrue(process.asked);
        assertFalse(activity.errorView.getVisibility() == View.VISIBLE);

        // a hang, then the renderer is lost: the rebuilt view's own hang is watched from its start
        watchdog.onRenderProcessResponsive(activity.webView);
        // Times: the old view hangs at 0 s and is lost at 3 s; the new view hangs at 5 s. No error
        // at 16 s, but one at 18 s, so the timer runs from the new hang, not from the old one at 0
        // s.
        watchdog.onRenderProcessUnresponsive(activity.webView, new v.s(new RenderProcess(false)));
        Page.idleFor(Duration.ofSeconds(3));
        gone(true);
        Page.idleFor(Duration.ofSeconds(2));
        watchdog.onRenderProcessUnresponsive(activity.webView, new v.s(new RenderProcess(false)));
        Page.idleFor(Duration.ofSeconds(11));
        assertFalse(errorShown("页面渲染无响应"));
        Page.idleFor(Duration.ofSeconds(2));
        assertTrue(errorShown("页面渲染无响应"));
    }

    @Test
    public void consoleErrorsReachTelemetryAtMostOncePerFiveSeconds() throws Exception {
        WebTelemetry telemetry = WebTelemetry.instance;
        String source = ORIGIN + "/static/app.js";
        // Two errors in the same instant: only the first becomes an event. The LOG-level message
        // never does.
        chrome().onConsoleMessage(new ConsoleMessage("boom one", source, 12, ConsoleMessage.MessageLevel.ERROR));
        chrome().onConsoleMessage(new ConsoleMessage("boom two", source, 13, ConsoleMessage.MessageLevel.ERROR));
        chrome().onConsoleMessage(new ConsoleMessage("just a log", source, 14, ConsoleMessage.MessageLevel.LOG));
        Page.idleFor(Duration.ofSeconds(5));
        // At 5 s the next error passes the throttle.
        chrome().onConsoleMessage(new ConsoleMessage("boom three", source, 15, ConsoleMessage.MessageLevel.ERROR));
        // Waits on a no-op task so that work queued before it on the telemetry executor has run
        // before the store is read.
        telemetry.executor.submit(() -> { }).get();

        List<String> events = new ArrayList<>();
        // peekEvents reads up to 1000 of the oldest stored event lines; only console-error events
        // are kept.
        for (String line : telemetry.eventStore.peekEvents(1000)) {
            if (line.contains("\"webview.console_error\"")) events.add(line);
        }
        assertEquals(2, events.size());
        // The event text is "L" plus the line number, then the message, with the source URL.
        assertTrue(events.get(0).contains("L12 boom one") && events.get(0).contains("/static/app.js"));
        assertTrue(events.get(1).contains("L15 boom three"));
        // The breadcrumb count, three, is not the event count, two: the throttle on events does
        // not cut breadcrumbs to match.
        assertEquals(3, telemetry.copyBreadcrumbs().stream().filter(c -> "console".equals(c.category)).count());
    }

    // --- the system's side ---

    /** What the picker app answers: the picked documents as clip data. */
    private static Intent picked(ClipData clip) {
        Intent data = new Intent();
        // The picks go in clip data, not in setData, as a multi-pick answer carries them.
        data.setClipData(clip);
        return data;
    }

    private static PackageInfo webView(String version) {
        // Only the package name and version are set; the version is what the software fallback
        // record is compared with.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = version;
        return info;
    }

    /**
     * didCrash comes from the constructor: true for a crash, false for a kill.
     */
    private static final class Gone extends RenderProcessGoneDetail {
        private final boolean crashed;

        Gone(boolean crashed) {
            this.crashed = crashed;
        }

        @Override
        public boolean didCrash() {
            return crashed;
        }

        @Override
        public int rendererPriorityAtExit() {
            // 2 is the platform's RENDERER_PRIORITY_IMPORTANT.
            return 2;
        }
    }

    /**
     * terminate records that it was asked and answers with ends, so tests choose whether ending
     * the renderer works.
     */
    private static final class RenderProcess extends WebViewRenderProcess {
        private final boolean ends;
        boolean asked;

        RenderProcess(boolean ends) {
            this.ends = ends;
        }

        @Override
        public boolean terminate() {
            asked = true;
            return ends;
        }
    }

    /**
     * A request that records its answer: granted stays null until grant, and denied flips on deny.
     */
    private static final class Audio extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        String[] granted;
        boolean denied;

        Audio(String origin, String... resources) {
            // The origin gets a trailing slash, as WebView gives origins.
            this.origin = Uri.parse(origin + "/");
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /**
     * Chooser parameters with a fixed mode and accept list. createIntent is null, so the picker
     * intents the tests check come from the app itself.
     */
    private static final class Files extends WebChromeClient.FileChooserParams {
        private final int mode;
        private final String[] accept;

        Files(int mode, String... accept) {
            this.mode = mode;
            this.accept = accept;
        }

        @Override
        public int getMode() {
            return mode;
        }

        @Override
        public String[] getAcceptTypes() {
            return accept;
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return null;
        }
    }
}
