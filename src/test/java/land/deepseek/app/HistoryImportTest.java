/*
 * Tests the LandHistory channel: open binds an official-site account by running the phone login,
 * then list and read fetch that account's sessions from the site routes using its token and
 * cookie. Replies arrive as indexed chunks of one JSON text with the last chunk marked, and joined
 * checks and reassembles them. The work runs on the login bridge's executor, and drain waits for
 * it. After a request finishes, fails, is closed, or is cancelled by a reload or renderer loss,
 * busy must be false. A request sent while another is running is refused.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.WebLoginBridge;
import standin.site.HistoryRoutes;

/** LandHistory: an official-site account bound through the phone login, its sessions listed and read. */
@RunWith(RobolectricTestRunner.class)
public class HistoryImportTest {
    /**
     * Expected error texts for an expired login and for a conversation body whose structure does
     * not match.
     */
    private static final String EXPIRED = "官网登录已失效，请重新连接同一个账号。";
    private static final String STRUCTURE = "官网对话结构不完整或已变化，已保留导入进度。";

    private Page page;
    private HistoryRoutes site;
    private HistoryRoutes.Account account;
    private WebLoginBridge bridge;

    @Before
    public void start() throws Exception {
        page = Page.start("alpha.mirror-one.example").finish();
        // Routes attached to the page's site; the account is user u-1 with token tok-a, and its
        // conversations are what list and read serve.
        site = HistoryRoutes.on(page.site);
        account = site.account("u-1", "13800000000", "pw", "tok-a");
        bridge = page.activity.loginBridge;
    }

    @After
    public void close() {
        page.close();
    }

    private void send(JSONObject request) throws Exception {
        page.post("LandHistory", request.toString());
    }

    /** open, with the login page played: signed in as the account. */
    private void bind() throws Exception {
        // Set before open because the list requests must later carry this cookie in their Cookie
        // header.
        CookieManager.getInstance().setCookie("https://chat.deepseek.com", "session=u-1");
        send(new JSONObject().put("id", "o1").put("action", "open"));
        // The sign-in page is finished first, then the probe answer supplies the token and user id
        // that the account matches.
        PhoneLoginTest.finishSignInPage(page.activity.loginController);
        PhoneLoginTest.probeAnswers(page.activity.loginController,
                new JSONObject().put("token", account.token).put("user", new JSONObject().put("id", account.userId)));
    }

    /** Lets the bridge's executor finish its work, delivering what it posts to the main thread. */
    private void drain() throws Exception {
        // Idles until an empty task submitted behind the pending work has run, then once more so
        // replies posted from the executor are delivered.
        Page.idleUntil(bridge.executor.submit(() -> { }));
        Page.idle();
    }

    private List<JSONObject> chunks(String id) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject reply : page.replies("LandHistory")) {
            // Replies without a chunk field, such as progress reports, are skipped.
            if (id.equals(reply.getString("id")) && reply.has("chunk")) out.add(reply);
        }
        return out;
    }

    /** The chunks of one reply, in order, the last one marked, joined. */
    private JSONObject joined(String id) throws Exception {
        List<JSONObject> chunks = chunks(id);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < chunks.size(); i++) {
            // Indexes must run 0, 1, 2 without gaps, and only the final chunk may have last set;
            // the concatenation must parse as one object.
            assertEquals(i, chunks.get(i).getInt("index"));
            assertEquals(i == chunks.size() - 1, chunks.get(i).getBoolean("last"));
            text.append(chunks.get(i).getString("chunk"));
        }
        return new JSONObject(text.toString());
    }

    private JSONObject request(String id, String action) throws Exception {
        // subject names the bound account by its user id.
        return new JSONObject().put("id", id).put("action", action).put("subject", account.userId);
    }

    private JSONObject read(String id, String sessionId) throws Exception {
        return request(id, "read").put("sessionId", sessionId);
    }

    private HistoryRoutes.Conversation conversation(String id, int contentChars) throws Exception {
        // A user message and an assistant reply of contentChars characters; fields such as
        // feedback, files and tips are there so read can show they are stripped.
        HistoryRoutes.Conversation c = new HistoryRoutes.Conversation(id, "标题 " + id, 7, 1700000000, false);
        c.messages.put(new JSONObject().put("message_id", 1).put("parent_id", JSONObject.NULL).put("role", "USER")
                .put("content", "你好").put("inserted_at", 1700000000.5).put("feedback", JSONObject.NULL).put("files", new JSONArray()));
        c.messages.put(new JSONObject().put("message_id", 2).put("parent_id", 1).put("role", "ASSISTANT")
                .put("content", "深".repeat(contentChars)).put("accumulated_token_usage", 10).put("tips", new JSONArray()));
        account.conversations.add(c);
        return c;
    }

    @Test
    public void openBindsTheAccountThroughThePhoneLogin() throws Exception {
        bind();

        // The open reply names the bound subject, the login dialog is closed and the bridge is
        // idle.
        assertEquals("u-1", joined("o1").getJSONObject("data").getString("subject"));
        assertNull(page.activity.loginController.dialog);
        assertFalse(bridge.busy);
    }

    @Test
    public void listPagesTheSessionsWithTheCursor() throws Exception {
        // 130 sessions with seq ids 1 to 130 and rising updated_at; only c5 is pinned, and it must
        // come first.
        for (int i = 0; i < 130; i++) {
            account.conversations.add(new HistoryRoutes.Conversation("c" + i, "t" + i, i + 1, 1700000000 + i, i == 5));
        }
        bind();

        // An empty cursor asks for the first page: 100 sessions, with has_more true.
        send(request("l1", "list").put("cursor", ""));
        drain();
        JSONObject first = joined("l1").getJSONObject("data");
        JSONArray one = first.getJSONArray("chat_sessions");
        assertEquals(100, one.length());
        assertTrue(first.getBoolean("has_more"));
        assertEquals("c5", one.getJSONObject(0).getString("id"));

        JSONObject last = one.getJSONObject(99);
        // The cursor is built from the last session of page one; the second page must bring the
        // total to 130 distinct ids with has_more false.
        send(request("l2", "list").put("cursor", "count=100&before_seq_id=" + last.get("seq_id")
                + "&lte_cursor.updated_at=" + last.get("updated_at") + "&lte_cursor.pinned=" + last.get("pinned")));
        drain();
        JSONObject second = joined("l2").getJSONObject("data");
        assertFalse(second.getBoolean("has_more"));
        Set<String> ids = new HashSet<>();
        for (JSONArray sessions : new JSONArray[] {one, second.getJSONArray("chat_sessions")}) {
            for (int i = 0; i < sessions.length(); i++) ids.add(sessions.getJSONObject(i).getString("id"));
        }
        assertEquals(130, ids.size());
        // The second fetch_page request sent the bearer token and the session cookie.
        assertEquals("Bearer tok-a", page.site.requests("/api/v0/chat_session/fetch_page").get(1).header("Authorization"));
        assertEquals("session=u-1", page.site.requests("/api/v0/chat_session/fetch_page").get(1).header("Cookie"));
    }

    @Test
    public void readJoinsItsChunksIntoTheAllowedFieldsOnly() throws Exception {
        // 40000 characters of content must come back as exactly two chunks.
        conversation("c-1", 40000);
        bind();

        send(read("r1", "c-1"));
        drain();

        assertEquals(2, chunks("r1").size());
        JSONObject data = joined("r1").getJSONObject("data");
        // Only allowed fields survive: the user message keeps inserted_at, the assistant message
        // keeps accumulated_token_usage, and the other fields are dropped.
        assertEquals(Set.of("chat_session", "chat_messages"), keys(data));
        JSONObject session = data.getJSONObject("chat_session");
        assertEquals(Set.of("id", "title", "updated_at", "message_count", "is_empty", "current_message_id"), keys(session));
        assertEquals("标题 c-1", session.getString("title"));
        JSONArray messages = data.getJSONArray("chat_messages");
        assertEquals(Set.of("message_id", "parent_id", "role", "content", "inserted_at"), keys(messages.getJSONObject(0)));
        assertEquals(Set.of("message_id", "parent_id", "role", "content", "accumulated_token_usage"), keys(messages.getJSONObject(1)));
        assertEquals("深".repeat(40000), messages.getJSONObject(1).getString("content"));
        assertFalse(bridge.busy);
    }

    @Test
    public void readWithProgressReportsTheBytesBeforeTheChunks() throws Exception {
        conversation("c-1", 10);
        bind();
        Page.idleFor(Duration.ofSeconds(3));

        send(read("r1", "c-1").put("progress", true));
        drain();

        // With progress requested, a reply carrying a positive progress value and the request id
        // appears before the chunks.
        JSONObject progress = page.replies("LandHistory").stream()
                .filter(r -> r.has("progress")).findFirst().orElse(null);
        assertNotNull(progress);
        assertEquals("r1", progress.getString("id"));
        assertTrue(progress.getLong("progress") > 0);
        assertEquals(2, joined("r1").getJSONObject("data").getJSONArray("chat_messages").length());
    }

    @Test
    public void expiredLoginAnswersTheExpiredLoginError() throws Exception {
        conversation("c-1", 10);
        bind();
        // Expiring the account after binding makes both list and read answer the expired-login
        // error.
        account.expired = true;

        send(request("l1", "list").put("cursor", ""));
        drain();
        send(read("r1", "c-1"));
        drain();

        assertEquals(EXPIRED, joined("l1").getString("error"));
        assertEquals(EXPIRED, joined("r1").getString("error"));
    }

    @Test
    public void malformedBodyAnswersTheStructureError() throws Exception {
        // A cutAt of 120 makes the served body malformed; the read must answer the structure error
        // and clear busy.
        conversation("c-1", 10).cutAt = 120;
        bind();

        send(read("r1", "c-1"));
        drain();

        assertEquals(STRUCTURE, joined("r1").getString("error"));
        assertFalse(bridge.busy);
    }

    @Test
    public void closeMidReadSendsNothingMoreAndABusyBridgeRefusesWork() throws Exception {
        // 400000 characters give many chunks, so the read is still running when the first one
        // arrives.
        conversation("c-1", 400000);
        bind();

        send(read("r1", "c-1"));
        awaitChunk("r1");
        send(request("l1", "list").put("cursor", ""));
        // While busy, the bridge answers a list immediately with the busy error.
        assertEquals("已有官网读取任务，请稍候。", joined("l1").getString("error"));
        // the page's close is handled as it is posted, before anything queued behind it
        int sent = chunks("r1").size();
        // After close, no further chunk arrives, the last chunk sent is not marked last, close's
        // reply joins to an empty object, busy is false and the token is cleared.
        send(new JSONObject().put("id", "x1").put("action", "close"));
        drain();

        assertEquals(sent, chunks("r1").size());
        assertFalse(chunks("r1").get(sent - 1).getBoolean("last"));
        assertEquals(0, joined("x1").length());
        assertFalse(bridge.busy);
        assertNull(bridge.token);
    }

    @Test
    public void reloadOrRendererLossCancelsTheReadButKeepsTheAccount() throws Exception {
        conversation("c-1", 400000);
        bind();
        send(read("r0", "c-1"));
        awaitChunk("r0");
        // A reload during r0 clears busy; a renderer loss during r1, reported to the main
        // WebView's client and handled there, does too, and a later list still works for the same
        // account.
        page.finish(); // the page reloads
        assertFalse(bridge.busy);
        send(read("r1", "c-1"));
        awaitChunk("r1");

        android.webkit.WebView main = page.activity.webView;
        assertTrue(shadowOf(main).getWebViewClient().onRenderProcessGone(main, PhoneLoginTest.killed()));
        // one chunk of many was delivered: only the cancel can have ended the read
        assertFalse(bridge.busy);
        Page.idle();
        page.finish();
        send(request("l1", "list").put("cursor", ""));
        drain();

        assertEquals("c-1", joined("l1").getJSONObject("data").getJSONArray("chat_sessions").getJSONObject(0).getString("id"));
    }

    private void awaitChunk(String id) throws Exception {
        // Idles the main looper until a chunk for id appears, failing after 20 seconds of
        // wall-clock time.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); chunks(id).isEmpty(); ) {
            assertTrue(System.nanoTime() < end);
            Page.idle();
        }
    }

    static Set<String> keys(JSONObject object) {
        // Top-level keys of an object, used to compare field sets exactly.
        Set<String> out = new HashSet<>();
        object.keys().forEachRemaining(out::add);
        return out;
    }
}
