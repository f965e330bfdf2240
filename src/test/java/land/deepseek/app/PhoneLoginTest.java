package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.PhoneLoginController;
import app.update.ScriptCallback;

/** LandPhone: the official-site login dialog, with its page played as the real one would answer. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
    private Page page;
    private PhoneLoginController login;

    @Before
    public void open() throws Exception {
        page = Page.start("alpha.mirror-one.example").finish();
        login = page.activity.loginController;
    }

    @After
    public void close() {
        page.close();
    }

    private void request(String id) throws Exception {
        page.post("LandPhone", new JSONObject().put("id", id).put("type", "phone-login").toString());
    }

    /** The sign-in page finishes loading and its probe installs: the app shows the page. */
    static void finishSignInPage(PhoneLoginController login) {
        WebView view = login.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, view.getUrl(), null);
        client.onPageFinished(view, view.getUrl());
        assertEquals(PhoneLoginController.PROBE_SCRIPT, shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Page.idle();
    }

    /** The next probe poll runs; the page answers JSON.stringify(snapshot), as evaluateJavascript encodes it. */
    static void probeAnswers(PhoneLoginController login, JSONObject snapshot) {
        WebView view = login.webView;
        Page.idleFor(Duration.ofMillis(700));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("window.__phoneProbe.snapshot()"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(snapshot.toString()));
        Page.idle();
    }

    @Test
    public void requestOpensTheDialogOnTheSignInPage() throws Exception {
        request("p1");

        assertTrue(login.dialog.isShowing());
        assertEquals("https://chat.deepseek.com/sign_in", shadowOf(login.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, login.loadingOverlay.getVisibility());
        finishSignInPage(login);
        assertEquals(View.GONE, login.loadingOverlay.getVisibility());
        assertEquals(View.VISIBLE, login.checkButton.getVisibility());
        assertNull(page.reply("LandPhone"));
    }

    @Test
    public void signedInSnapshotAnswersTokenCookieAndUserAndClosesTheDialog() throws Exception {
        CookieManager.getInstance().setCookie("https://chat.deepseek.com", "session=u-42");
        request("p1");
        android.app.Dialog dialog = login.dialog;
        finishSignInPage(login);

        probeAnswers(login, new JSONObject().put("token", "tok-1").put("user", new JSONObject().put("id", "u-42")));

        JSONObject reply = page.reply("LandPhone");
        assertEquals("p1", reply.getString("id"));
        assertEquals("tok-1", reply.getString("token"));
        assertEquals("session=u-42", reply.getString("cookie"));
        assertEquals("u-42", reply.getString("userId"));
        assertFalse(dialog.isShowing());
        assertNull(login.webView);
    }

    @Test
    public void cancelledDialogAnswersTheErrorOnce() throws Exception {
        request("p1");
        login.dialog.cancel();
        Page.idle();

        assertEquals(1, page.replies("LandPhone").size());
        assertEquals("登录已取消", page.reply("LandPhone").getString("error"));
        assertNull(login.dialog);
        login.cancel();
        assertEquals(1, page.replies("LandPhone").size());
    }

    @Test
    public void secondRequestWhileOneRunsIsRefused() throws Exception {
        request("p1");
        request("p2");

        assertEquals(1, page.replies("LandPhone").size());
        assertEquals("p2", page.reply("LandPhone").getString("id"));
        assertTrue(page.reply("LandPhone").has("error"));
        assertTrue(login.dialog.isShowing());
        assertEquals("p1", login.requestId);
    }

    @Test
    public void navigationOffTheOfficialSiteIsBlockedWithItsStatus() throws Exception {
        request("p1");
        finishSignInPage(login);
        WebViewClient client = shadowOf(login.webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(login.webView, mainFrame("https://chat.deepseek.com/a/chat")));
        assertEquals("", login.statusText.getText().toString());
        for (String off : new String[] {"https://evil.example/", "http://chat.deepseek.com/", "https://chat.deepseek.com:8443/"}) {
            assertTrue(off, client.shouldOverrideUrlLoading(login.webView, mainFrame(off)));
        }
        assertEquals("请在此页使用手机号或账号密码登录，完成后会自动返回。", login.statusText.getText().toString());
        assertTrue(login.dialog.isShowing());
    }

    @Test
    public void snapshotsWithoutASignedInUserKeepTheDialogOpen() throws Exception {
        request("p1");
        finishSignInPage(login);
        WebView view = login.webView;

        // no probe on the page, no token, a stale view's answer: nothing changes
        Page.idleFor(Duration.ofMillis(700));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        probeAnswers(login, new JSONObject().put("token", JSONObject.NULL));
        new ScriptCallback(login.poller, new WebView(page.activity), 2).onReceiveValue(JSONObject.quote(
                new JSONObject().put("token", "t").put("id", "u").toString()));
        assertFalse(login.verified);
        assertEquals(View.VISIBLE, view.getVisibility());

        // a token without a usable user id waits behind the overlay
        probeAnswers(login, new JSONObject().put("token", "t").put("id", "0").put("user_id", "no spaces"));
        assertTrue(login.verified);
        assertEquals(View.VISIBLE, login.loadingOverlay.getVisibility());
        assertNull(page.reply("LandPhone"));

        // the id fields are read in order: id, user_id, user.id, id_profile.id
        probeAnswers(login, new JSONObject().put("token", "t").put("id", "0").put("id_profile", new JSONObject().put("id", 77)));
        assertEquals("77", page.reply("LandPhone").getString("userId"));
    }

    @Test
    public void pageErrorsShowTheirMessageAndRendererLossEndsTheLogin() throws Exception {
        request("p1");
        finishSignInPage(login);
        WebView view = login.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onReceivedError(view, mainFrame(view.getUrl()), null);
        assertEquals("连接失败，请检查网络后重试。", login.statusText.getText().toString());
        assertEquals(View.VISIBLE, login.reloadButton.getVisibility());
        login.reloadButton.performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());

        client.onReceivedHttpError(view, mainFrame(view.getUrl()),
                new android.webkit.WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), null));
        assertEquals("官网登录页暂时无法打开，请重新加载。", login.statusText.getText().toString());
        assertNull(page.reply("LandPhone"));

        assertTrue(client.onRenderProcessGone(view, killed()));
        Page.idle();
        assertEquals("登录页面已关闭，请重新开始。", page.reply("LandPhone").getString("error"));
        assertNull(login.dialog);
    }

    /** The renderer was killed (no crash). */
    static RenderProcessGoneDetail killed() {
        return new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return false;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        };
    }

    /** A main-frame request for url, as the WebView hands it to its client. */
    static WebResourceRequest mainFrame(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : Boolean.TRUE);
    }
}
