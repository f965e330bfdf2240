/*
 * Handles JSON requests from a page to open a phone login, list chat sessions or read one
 * session's history. Every reply goes back through the caller's sender as chunked JSON. Only one
 * request runs at a time: busy rejects new work, and each reset or cancel increments generation,
 * so work started earlier holds an older captured value. Login results arrive through
 * LoginResultConsumer. List and read run as a HistoryImportTask on a single background thread with
 * the stored token and cookie.
 */
package app.update;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

import org.json.JSONObject;

/**
 * Bridges official-site login and history read requests to the phone login controller.
 */
public final class WebLoginBridge {
    /**
     * Serializes data and error into one payload and sends it in pieces of at most 32768 chars,
     * each tagged with id, index and last. For example, 70000 chars give indexes 0, 1 and 2, with
     * last true only on 2. Any exception, including one thrown by sender, silently stops further
     * pieces.
     */
    public static void sendChunkedResponse(Consumer<String> sender, String id, JSONObject data, String error) {
        try {
            String payload = new JSONObject()
                    .put("data", data)
                    .put("error", error)
                    .toString();
            final int chunkSize = 32 * 1024;
            int index = 0;
            for (int start = 0; start < payload.length(); index++) {
                int end = Math.min(payload.length(), start + chunkSize);
                // A cut that would end on a high surrogate moves back one char, so a surrogate
                // pair is never split across pieces.
                if (end < payload.length() && Character.isHighSurrogate(payload.charAt(end - 1))) {
                    end--;
                }
                sender.accept(new JSONObject()
                        .put("id", id)
                        .put("index", index)
                        .put("chunk", payload.substring(start, end))
                        .put("last", end == payload.length())
                        .toString());
                start = end;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tries id, user_id, user.id and id_profile.id in that order. It returns the first string or
     * number whose text is not "0" and matches the 1–160 char pattern, and null when none
     * qualifies. For example, 1.5 fails because of the dot.
     */
    public static String extractSessionId(JSONObject session) {
        JSONObject user = session.optJSONObject("user");
        JSONObject profile = session.optJSONObject("id_profile");
        Object[] candidates = {
                session.opt("id"), session.opt("user_id"), user == null ? null : user.opt("id"),
                profile == null ? null : profile.opt("id")
        };
        for (Object candidate : candidates) {
            if (!(candidate instanceof String || candidate instanceof Number)) continue;
            String value = String.valueOf(candidate);
            if (!"0".equals(value) && value.matches("[A-Za-z0-9_-]{1,160}")) return value;
        }
        return null;
    }

    public final PhoneLoginController phoneLogin;
    public final File cacheDir;
    public final String clientId;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs history tasks one after another in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The connection of the running history request; cancelPending and resetAll take it, null the
     * field and disconnect it.
     */
    public volatile HttpURLConnection connection;
    public boolean busy;
    public boolean loginPending;
    public volatile int generation;
    public String token;
    public String cookie;
    public String expectedSubject;

    public WebLoginBridge(MainActivity activity, PhoneLoginController phoneLogin, String clientId) {
        this.phoneLogin = phoneLogin;
        cacheDir = activity.getCacheDir();
        this.clientId = clientId;
    }

    public void handleRequest(String message, Consumer<String> sender) {
        String id = null;
        try {
            // Null or oversized messages, and ids outside the 1–80 char pattern, get no reply at
            // all.
            if (message == null || message.length() > 8192) return;
            JSONObject request = new JSONObject(message);
            id = request.optString("id");
            String action = request.optString("action");
            if (!id.matches("[A-Za-z0-9-]{1,80}")) return;
            // close is checked before busy, so it resets and is answered even while other work
            // runs.
            if ("close".equals(action)) {
                resetAll();
                sendChunkedResponse(sender, id, null, null);
                return;
            }
            if (busy) {
                sendChunkedResponse(sender, id, null, "已有官网读取任务，请稍候。");
                return;
            }
            // open resets earlier state, marks the bridge busy with a login pending, and hands the
            // current generation to LoginResultConsumer.
            if ("open".equals(action)) {
                resetAll();
                busy = true;
                loginPending = true;
                int myGeneration = generation;
                phoneLogin.handleRequest(new JSONObject()
                        .put("id", id)
                        .put("type", "phone-login")
                        .toString(), new LoginResultConsumer(myGeneration, id, sender, this));
                return;
            }
            // list and read need a stored token and a subject equal to the request's subject;
            // otherwise the reply asks the user to reconnect the same account.
            if (token == null || expectedSubject == null
                    || !expectedSubject.equals(request.optString("subject"))) {
                sendChunkedResponse(sender, id, null, "官网连接已失效，请重新连接同一个账号。");
                return;
            }
            String path;
            String expectedSessionId = null;
            if ("list".equals(action)) {
                path = AppHelpers.buildChatSessionPageUrl(request.optString("cursor"));
            } else if ("read".equals(action)) {
                expectedSessionId = request.optString("sessionId");
                // An invalid sessionId, like an unknown action, throws and is answered by the
                // catch with an invalid-parameters error.
                if (!expectedSessionId.matches("[A-Za-z0-9_-]{1,128}")) throw new Exception();
                path = "/api/v0/chat/history_messages?chat_session_id=" + expectedSessionId;
            } else {
                throw new Exception();
            }
            busy = true;
            boolean includeProgress = Boolean.TRUE.equals(request.opt("progress"));
            int myGeneration = generation;
            // Token and cookie are copied into locals, so the task uses the values current at
            // submission even if a later reset clears the fields.
            String requestToken = token;
            String requestCookie = cookie;
            executor.execute(new HistoryImportTask(this, myGeneration, false, expectedSessionId,
                    path, requestToken, requestCookie, includeProgress, sender, id));
        } catch (Exception ignored) {
            // id is still null only when the message itself fails to parse, and then no reply is
            // sent.
            if (id != null) sendChunkedResponse(sender, id, null,
                    "官网读取参数无效，请重新连接官网后重试。");
        }
    }

    /**
     * Increments generation, clears busy, cancels a pending login and drops the connection, like
     * resetAll. Unlike resetAll, it keeps token and cookie while a subject is bound, and it also
     * removes every pending callback on mainHandler.
     */
    public void cancelPending() {
        generation++;
        busy = false;
        if (loginPending) {
            loginPending = false;
            phoneLogin.cancel();
        }
        // Credentials are only kept while a subject is bound.
        if (expectedSubject == null) {
            token = null;
            cookie = null;
        }
        // The field is read once and nulled before disconnect, so the disconnect acts on that one
        // captured connection.
        HttpURLConnection current = connection;
        connection = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (Exception ignored) {
            }
        }
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears every piece of request and credential state, including the bound subject, but leaves
     * mainHandler callbacks in place.
     */
    public void resetAll() {
        generation++;
        busy = false;
        token = null;
        cookie = null;
        expectedSubject = null;
        if (loginPending) {
            loginPending = false;
            phoneLogin.cancel();
        }
        HttpURLConnection current = connection;
        connection = null;
        if (current != null) {
            try {
                current.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

}
