/*
 * Robolectric tests of the message bridge a finished page gets: messages on the LandApp,
 * LandNative and LandNotify channels, the size limits on them, and when a port is retired or never
 * made. Each test starts a Page on a host, finishes it to get a port, posts messages and reads the
 * replies the port receives. The page field is shared so that close() can shut it after every
 * test.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;
import android.webkit.WebMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Page page;

    @After
    public void close() {
        // The null check covers a test that fails before Page.start returns.
        if (page != null) page.close();
    }

    @Test
    public void finishingAnAppPageInstallsTheBridgeForLandAppAndLandNative() throws Exception {
        page = Page.start("alpha.mirror-one.example").finish();
        assertNotNull(page.port);

        // A LandApp message's data becomes the activity title, as the next assertion checks.
        page.post("LandApp", "深度对话");
        assertEquals("深度对话", page.activity.getTitle().toString());

        // An unknown command type still gets a reply with the request's id and an error field, so
        // the page can settle the pending call.
        page.post("LandNative", new JSONObject().put("id", 7).put("type", "no-such-command").toString());
        JSONObject reply = page.reply("LandNative");
        assertEquals(7, reply.getInt("id"));
        assertTrue(reply.has("error"));

        // LandNotify answers an unknown type the same way LandNative does.
        page.post("LandNotify", new JSONObject().put("id", 8).put("type", "no-such-command").toString());
        assertEquals(8, page.reply("LandNotify").getInt("id"));
        assertTrue(page.reply("LandNotify").has("error"));
    }

    private static String pad(int n) {
        // Filler for the size tests; pad(3) gives "xxx".
        return "x".repeat(n);
    }

    @Test
    public void oversizedMessageGetsMessageTooLong() throws Exception {
        page = Page.start("alpha.mirror-one.example").finish();
        // 300000 filler characters make this message too long for the bridge, yet it is still
        // parsed, so id 9 comes back with the too-long error.
        page.post("LandNative", new JSONObject().put("id", 9).put("type", "download-chunk").put("data", pad(300000)).toString());
        JSONObject reply = page.reply("LandNative");
        assertEquals(9, reply.getInt("id"));
        assertEquals("消息过长", reply.getString("error"));
    }

    @Test
    public void overLongMessagesBeyondTheParseLimitAreProbedAndLandAppGetsNoReply() throws Exception {
        page = Page.start("alpha.mirror-one.example").finish();
        String title = page.activity.getTitle().toString();
        // beyond 512 KiB no JSON parse: channel and id come from the message's first characters
        page.post("LandNotify", new JSONObject().put("id", "n-1").put("type", "show-alert").put("body", pad(600000)).toString());
        // The id "n-1" is a string and is echoed back as it was found at the start of the message.
        assertEquals("n-1", page.reply("LandNotify").getString("id"));
        assertEquals("消息过长", page.reply("LandNotify").getString("error"));

        // Neither oversized LandApp post is answered or changes the title; even a plain
        // 257-character string is refused. The one message the port has received is the LandNotify
        // reply above.
        page.post("LandApp", new JSONObject().put("id", 3).put("t", pad(300000)).toString());
        page.post("LandApp", pad(257));
        assertEquals(1, page.port.getReceivedMessages().size());
        assertEquals(title, page.activity.getTitle().toString());
    }

    @Test
    public void aNewPageStartRetiresTheOldPortAndItsMessagesReachNothing() throws Exception {
        page = Page.start("alpha.mirror-one.example").finish();
        // The first page's port is kept so the second finish can be checked to close it.
        org.robolectric.fakes.RoboWebMessagePort old = page.port;
        page.finish();
        assertTrue(old.getConnectedPort().isClosed());
        // A message sent on the retired port must not reach the title, even after the looper runs.
        old.postMessage(new WebMessage(new JSONObject().put("channel", "LandApp").put("data", "旧页面").toString()));
        Page.idle();
        assertFalse("旧页面".equals(page.activity.getTitle().toString()));
        page.post("LandApp", "新页面");
        assertEquals("新页面", page.activity.getTitle().toString());
    }

    @Test
    public void aBridgeCallbackForAPageThatHasGoneCreatesNoChannel() throws Exception {
        page = Page.start("alpha.mirror-one.example");
        android.webkit.WebView view = page.activity.webView;
        android.webkit.WebViewClient client = page.web().getWebViewClient();
        String url = view.getUrl();
        // Started and finished once, the page leaves an evaluation callback. The page then starts
        // again before that callback answers, so the callback belongs to a page that is gone.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        ValueCallback<String> stale = page.web().getLastEvaluatedJavascriptCallback();
        client.onPageStarted(view, url, null);
        stale.onReceiveValue("null");
        assertTrue(page.web().getCreatedPorts().isEmpty());

        client.onPageFinished(view, url);
        ValueCallback<String> moved = page.web().getLastEvaluatedJavascriptCallback();
        // The second case: the view moves to another host before the callback answers.
        view.loadUrl("https://gamma.mirror-one.example/");
        moved.onReceiveValue("null");
        assertTrue(page.web().getCreatedPorts().isEmpty());
        // The bridge keeps no port either, not only the WebView.
        assertNull(page.activity.webBridge.port);
    }
}
