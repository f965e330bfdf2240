package land.deepseek.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private static final String HOST_A = "alpha.mirror-one.example";
    private static final String A = "https://" + HOST_A;
    private static final String B = "https://beta.mirror-one.example";
    private Page page;

    @After
    public void close() {
        if (page != null) page.close();
    }

    private WebResourceResponse intercept(String method, String url, boolean mainFrame, Map<String, String> headers) {
        return page.web().getWebViewClient().shouldInterceptRequest(page.activity.webView,
                Page.request(method, url, mainFrame, headers));
    }

    private static byte[] bytes(InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }

    private void httpError(String url, boolean mainFrame, int status) {
        page.web().getWebViewClient().onReceivedHttpError(page.activity.webView, Page.request("GET", url, mainFrame, Map.of()),
                new WebResourceResponse("text/html", "utf-8", status, "Error", Map.of(), null));
        Page.idle();
    }

    private int panel() {
        return page.activity.errorView.getVisibility();
    }

    @Test
    public void bundledShellServesItsIndexAndStaticFiles() throws Exception {
        page = Page.start(HOST_A);
        WebResourceResponse index = intercept("GET", A + "/", true, Map.of());
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        assertEquals("no-store", index.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(bytes(index.getData()), StandardCharsets.UTF_8)
                .contains("<head><base href=\"/\"><meta name=\"bridge-base-path\" content=\"\">"));
        assertTrue(page.activity.servedFromShell);

        WebResourceResponse js = intercept("GET", A + "/static/app.js", false, Map.of());
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("no-store", js.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(bytes(page.activity.getAssets().open("web/static/app.js")), bytes(js.getData()));
    }

    @Test
    public void resetPageAndBothPostEndpointsAnswer() throws Exception {
        page = Page.start(HOST_A);
        WebResourceResponse resetPage = intercept("GET", A + "/land-shell-reset", true, Map.of());
        assertEquals(200, resetPage.getStatusCode());
        assertTrue(new String(bytes(resetPage.getData()), StandardCharsets.UTF_8)
                .contains("fetch('land-shell-reset',{method:'POST',cache:'no-store',headers:{'X-Land-Shell':'network'}})"));

        WebResourceResponse reset = intercept("POST", A + "/land-shell-reset", false, Map.of("X-Land-Shell", "network"));
        WebResourceResponse retire = intercept("POST", A + "/land-shell-retire", false, Map.of());
        assertEquals(204, reset.getStatusCode());
        assertEquals(204, retire.getStatusCode());
        assertEquals("38", page.activity.shellLoader.prefs.getString("reset-version:" + HOST_A, null));
        assertEquals(page.activity.shellLoader.loadRevision(), page.activity.shellLoader.prefs.getString("retired", null));
    }

    @Test
    public void shellPassesNetworkRangeRetiredAndForeignRequestsThrough() throws Exception {
        page = Page.start(HOST_A);
        assertNull(intercept("GET", A + "/", true, Map.of("X-Land-Shell", "network")));
        assertNull(intercept("GET", A + "/static/app.js", false, Map.of("Range", "bytes=0-9")));
        assertNull(intercept("GET", "https://elsewhere.example/", true, Map.of()));
        assertNull(intercept("GET", A + "/%2e%2e/static/app.js", false, Map.of()));
        assertNotNull(intercept("GET", A + "/static/app.js", false, Map.of()));

        intercept("POST", A + "/land-shell-retire/", false, Map.of());
        assertNull(intercept("GET", A + "/", true, Map.of()));
        assertFalse(page.activity.servedFromShell);
    }

    @Test
    public void externalLinkLeavesTheApp() throws Exception {
        page = Page.start(HOST_A).finish();
        String start = page.web().getLastLoadedUrl();
        assertTrue(page.open("https://elsewhere.example/doc?x=1"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://elsewhere.example/doc?x=1"), intent.getData());
        assertEquals(start, page.web().getLastLoadedUrl());
    }

    @Test
    public void appLinksStayAndSubFramesNeedHttps() throws Exception {
        page = Page.start(HOST_A).finish();
        assertFalse(page.open(A + "/a/chat/s1"));
        assertEquals(A + "/a/chat/s1", page.web().getLastLoadedUrl());
        WebViewClient client = page.web().getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page.activity.webView, Page.request("GET", "http://ads.example/f", false, Map.of())));
        assertFalse(client.shouldOverrideUrlLoading(page.activity.webView, Page.request("GET", "https://ads.example/f", false, Map.of())));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void mainFrameErrorFailsOverToAnOriginThatIsUpElseShowsThePanelAndTheNotice() throws Exception {
        page = Page.start(HOST_A).finish();
        String start = page.web().getLastLoadedUrl();
        page.site.upHosts.clear();
        page.fail(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED").settle();
        assertEquals(View.VISIBLE, panel());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("无法连接到服务", shadowOf(notice).getTitle().toString());
        assertEquals(start, page.web().getLastLoadedUrl());

        page.site.upHosts.add("beta.mirror-one.example");
        page.fail(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED").settle();
        assertTrue(page.web().getLastLoadedUrl().startsWith(B + "/"));
        assertEquals(B, page.activity.activeOrigin);
    }

    @Test
    public void retryReloadsThroughTheResetPageOnAFreshInstall() throws Exception {
        page = Page.start(HOST_A).finish();
        page.fail(WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT").settle();
        assertEquals(View.VISIBLE, panel());
        page.activity.retryButton.performClick();
        page.settle();
        assertEquals(View.GONE, panel());
        assertEquals(A + "/land-shell-reset", page.web().getLastLoadedUrl());
    }

    @Test
    public void onlyTheMainFramesOwnFailuresShowThePanelAnd4xxRecoversOnTheStartPage() throws Exception {
        page = Page.start(HOST_A);
        intercept("POST", A + "/land-shell-reset", false, Map.of());
        page.open(A + "/a/chat/s1");
        page.finish();
        page.fail(-3, "net::ERR_ABORTED").fail(WebViewClient.ERROR_UNKNOWN, "net::ERR_ABORTED");
        page.web().getWebViewClient().onReceivedError(page.activity.webView, Page.request("GET", A + "/static/x.js", false, Map.of()), null);
        httpError(A + "/static/x.js", false, 500);
        assertEquals(View.GONE, panel());

        httpError(A + "/a/chat/s1", true, 404);
        assertEquals(View.GONE, panel());
        assertEquals(A + "/", page.web().getLastLoadedUrl());

        httpError(A + "/", true, 502);
        assertEquals(View.VISIBLE, panel());

        boolean[] cancelled = {false};
        page.web().getWebViewClient().onReceivedSslError(page.activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, A + "/"));
        assertTrue(cancelled[0]);
    }

    @Test
    public void blankWatchdogRetriesThenShowsThePanel() throws Exception {
        page = Page.start(HOST_A).finish();
        Page.idleFor(Duration.ofSeconds(12));
        page.settle();
        assertEquals(1, page.activity.blankRetryCount);
        assertEquals("页面加载超时，正在自动重试…", ShadowToast.getTextOfLatestToast());
        assertEquals(A + "/land-shell-reset", page.web().getLastLoadedUrl());

        // a layout pass measures the keyboard; the retry count stays the watchdog's own
        page.activity.rootLayout.getViewTreeObserver().dispatchOnGlobalLayout();
        page.finish();
        Page.idleFor(Duration.ofSeconds(10));
        page.settle();
        assertEquals(2, page.activity.blankRetryCount);
        assertTrue(page.activity.softwareRender);

        page.finish();
        Page.idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, panel());
        assertEquals("页面加载超时", page.activity.errorTitle.getText().toString());
    }

    @Test
    public void pageReadyStandsTheWatchdogDownAndInTheBackgroundItDefers() throws Exception {
        page = Page.start(HOST_A).finish();
        page.post("LandNative", new JSONObject().put("id", 1).put("type", "page-ready").toString());
        assertTrue(page.reply("LandNative").getBoolean("ok"));
        Page.idleFor(Duration.ofSeconds(30));
        assertEquals(0, page.activity.blankRetryCount);
        assertEquals(View.GONE, panel());

        page.finish();
        page.controller.pause();
        Page.idleFor(Duration.ofSeconds(12));
        assertTrue(page.activity.deferredBg);
        assertEquals(0, page.activity.blankRetryCount);
        page.controller.resume();
        Page.idleFor(Duration.ofSeconds(12));
        page.settle();
        assertEquals(1, page.activity.blankRetryCount);
    }

    @Test
    public void backIsAskedOfThePage() throws Exception {
        page = Page.start(HOST_A).finish();
        page.activity.onBackPressed();
        assertTrue(page.web().getLastEvaluatedJavascript().contains("new Event('land-back',{cancelable:true})"));
        page.web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());

        page.activity.onBackPressed();
        page.web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    private static WindowInsets insets(int top, int bottom, int ime) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, top, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, bottom))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, ime)).build();
    }

    @Test
    public void edgeToEdgeContentIsPaddedAboveTheBarsAndTheKeyboard() throws Exception {
        page = Page.start(HOST_A);
        assertFalse(org.robolectric.util.ReflectionHelpers.getField(page.activity.getWindow(), "mDecorFitsSystemWindows"));
        assertEquals(android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                page.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        View root = page.activity.rootLayout;
        root.dispatchApplyWindowInsets(insets(40, 60, 700));
        assertEquals(40, root.getPaddingTop());
        assertEquals(700, root.getPaddingBottom());
        root.dispatchApplyWindowInsets(insets(40, 60, 0));
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(60, root.getPaddingBottom());

        page.activity.errorView.dispatchApplyWindowInsets(insets(40, 60, 700));
        assertEquals(40, page.activity.errorView.getPaddingTop());
        assertEquals(700, page.activity.errorView.getPaddingBottom());
    }

    @Test
    public void systemBarIconsFollowThePagesUiMode() throws Exception {
        page = Page.start(HOST_A).finish();
        WindowInsetsController bars = page.activity.getWindow().getInsetsController();
        assertEquals(8 | 16, bars.getSystemBarsAppearance() & (8 | 16));
        RuntimeEnvironment.setQualifiers("+night");
        page.finish();
        assertEquals(0, bars.getSystemBarsAppearance() & (8 | 16));
    }

    @Test
    public void panelButtonsOpenTheSiteInTheBrowserAndTheStoreForWebView() throws Exception {
        page = Page.start(HOST_A).finish();
        page.fail(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED").settle();
        page.activity.browserButton.performClick();
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(A + "/"));
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        Page.idleFor(Duration.ofSeconds(1));
        page.activity.updateWebViewButton.performClick();
        assertEquals("market://search?q=WebView", shadowOf(page.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPageAdoptsItsAllowedOriginAndUrlAndAForeignPageChangesNeither() throws Exception {
        page = Page.start(HOST_A).finish();
        assertFalse(page.open(B + "/a/chat/s2"));
        page.finish();
        assertEquals(B, page.activity.activeOrigin);
        assertEquals(B, page.activity.originProber.currentOrigin);
        assertEquals(B + "/a/chat/s2", page.activity.lastLoadUrl);
        assertEquals("/a/chat/s2", page.activity.currentPath);
        assertEquals(View.GONE, page.activity.placeholderLayout.getVisibility());

        page.web().getWebViewClient().onPageStarted(page.activity.webView, "https://elsewhere.example/x", null);
        assertEquals(B, page.activity.activeOrigin);
        assertEquals(B + "/a/chat/s2", page.activity.lastLoadUrl);
    }
}
