/*
 * Host stand-in: the official site (chat.deepseek.com) for the phone login and the history import.
 * Its sign-in page (a form whose script keeps the signed-in session, token and user, in the page's
 * storage), the sign-in call behind it, and the session list and history API, all answered from the
 * accounts and conversations a run gives. The API wants "Authorization: Bearer <token>" of a known
 * account; an expired account's token gets code 40003.
 */
package standin.site;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryRoutes implements SiteServer.Route {
    public static final String HOST = "chat.deepseek.com";

    /** One conversation: its list entry and its messages. */
    public static final class Conversation {
        public final String id;
        public final String title;
        public final long seq;
        public final double updatedAt;
        public final boolean pinned;
        public final JSONArray messages = new JSONArray();
        /** When at least 0, the answer is cut off after this many bytes. */
        public int cutAt = -1;

        public Conversation(String id, String title, long seq, double updatedAt, boolean pinned) {
            this.id = id;
            this.title = title;
            this.seq = seq;
            this.updatedAt = updatedAt;
            this.pinned = pinned;
        }
    }

    public static final class Account {
        public final String userId;
        public final String phone;
        public final String password;
        public final String token;
        public boolean expired;
        public final List<Conversation> conversations = new CopyOnWriteArrayList<>();

        public Account(String userId, String phone, String password, String token) {
            this.userId = userId;
            this.phone = phone;
            this.password = password;
            this.token = token;
        }
    }

    public final List<Account> accounts = new CopyOnWriteArrayList<>();

    public static HistoryRoutes on(SiteServer site) {
        HistoryRoutes routes = new HistoryRoutes();
        site.route(routes);
        return routes;
    }

    public Account account(String userId, String phone, String password, String token) {
        Account account = new Account(userId, phone, password, token);
        accounts.add(account);
        return account;
    }

    @Override
    public SiteServer.Response answer(SiteServer.Request request) {
        if (!HOST.equals(request.host)) return null;
        try {
            Map<String, String> query = form(request.query);
            if ("/sign_in".equals(request.path)) {
                return "POST".equals(request.method) ? signIn(form(request.bodyText())) : signInPage();
            }
            boolean list = "/api/v0/chat_session/fetch_page".equals(request.path);
            boolean history = "/api/v0/chat/history_messages".equals(request.path);
            if (!list && !history) return null;
            String auth = request.header("Authorization");
            Account account = null;
            for (Account a : accounts) {
                if (("Bearer " + a.token).equals(auth)) account = a;
            }
            if (account == null) return json(401, new JSONObject().put("code", 40002).put("msg", "unauthorized"));
            if (account.expired) {
                return json(200, new JSONObject().put("code", 40003).put("msg", "login expired").put("data", JSONObject.NULL));
            }
            return list ? page(account, query) : history(account, query.get("chat_session_id"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SiteServer.Response signInPage() {
        return SiteServer.Response.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>Sign in</title></head><body>"
                + "<form id=f><input name=phone><input name=password type=password><button>Sign in</button></form><script>"
                + "f.onsubmit=function(e){e.preventDefault();fetch('/sign_in',{method:'POST',body:new URLSearchParams(new FormData(f))})"
                + ".then(function(r){return r.ok?r.json():null;}).then(function(s){if(s)localStorage.setItem('session',JSON.stringify(s));});};"
                + "</script></body></html>");
    }

    private SiteServer.Response signIn(Map<String, String> form) throws JSONException {
        for (Account a : accounts) {
            if (a.phone.equals(form.get("phone")) && a.password.equals(form.get("password"))) {
                SiteServer.Response r = json(200, new JSONObject().put("token", a.token).put("user", new JSONObject().put("id", a.userId)));
                r.headers.put("Set-Cookie", "session=" + a.userId + "; Path=/; Secure; HttpOnly");
                return r;
            }
        }
        return json(401, new JSONObject().put("code", 40002).put("msg", "wrong phone or password"));
    }

    /** Sessions newest first (pinned ones ahead), after the cursor the query gives, count at a time. */
    private static SiteServer.Response page(Account account, Map<String, String> q) throws JSONException {
        List<Conversation> all = new ArrayList<>(account.conversations);
        all.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1)
                : a.updatedAt != b.updatedAt ? Double.compare(b.updatedAt, a.updatedAt) : Long.compare(b.seq, a.seq));
        int count = Integer.parseInt(q.getOrDefault("count", "100"));
        JSONArray sessions = new JSONArray();
        boolean more = false;
        for (Conversation c : all) {
            if (!after(c, q)) continue;
            if (sessions.length() == count) {
                more = true;
                break;
            }
            sessions.put(new JSONObject().put("id", c.id).put("seq_id", c.seq).put("title", c.title)
                    .put("pinned", c.pinned).put("updated_at", c.updatedAt));
        }
        return ok(new JSONObject().put("chat_sessions", sessions).put("has_more", more));
    }

    private static boolean after(Conversation c, Map<String, String> q) {
        String pinned = q.get("lte_cursor.pinned");
        if (pinned != null && c.pinned != Boolean.parseBoolean(pinned)) return !c.pinned;
        String updated = q.get("lte_cursor.updated_at");
        if (updated != null && c.updatedAt != Double.parseDouble(updated)) return c.updatedAt < Double.parseDouble(updated);
        String seq = q.get("before_seq_id");
        return seq == null || c.seq < Long.parseLong(seq);
    }

    private static SiteServer.Response history(Account account, String id) throws JSONException {
        for (Conversation c : account.conversations) {
            if (!c.id.equals(id)) continue;
            int n = c.messages.length();
            JSONObject session = new JSONObject().put("id", c.id).put("seq_id", c.seq).put("title", c.title)
                    .put("pinned", c.pinned).put("updated_at", c.updatedAt).put("message_count", n).put("is_empty", n == 0)
                    .put("current_message_id", n == 0 ? JSONObject.NULL : c.messages.getJSONObject(n - 1).opt("message_id"));
            SiteServer.Response r = ok(new JSONObject().put("chat_session", session).put("chat_messages", c.messages).put("cache_valid", false));
            if (c.cutAt < 0) return r;
            return new SiteServer.Response(200, "application/json", Arrays.copyOf(r.body, Math.min(c.cutAt, r.body.length)));
        }
        return json(404, new JSONObject().put("code", 404).put("msg", "no such session"));
    }

    private static SiteServer.Response ok(JSONObject bizData) throws JSONException {
        return json(200, new JSONObject().put("code", 0).put("msg", "")
                .put("data", new JSONObject().put("biz_code", 0).put("biz_msg", "").put("biz_data", bizData)));
    }

    private static SiteServer.Response json(int status, JSONObject body) {
        return SiteServer.Response.text(status, "application/json", body.toString());
    }

    private static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null || text.isEmpty()) return out;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }
}
