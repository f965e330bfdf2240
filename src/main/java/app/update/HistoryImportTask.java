/*
 * Runs one GET against the official site on a worker thread, with the bridge's bearer token,
 * optional cookie and client id as the User-Agent. A non-null expected session id streams the body
 * into WebAppSupport.importConversation; otherwise readList checks the envelope and the page is
 * sent as one chunked reply. Each failure becomes a user message, except cancellation and page
 * closing, which stay silent. Every reply and the final clearing of the bridge's busy flag and
 * connection go through post, so they are dropped once the bridge's generation moves on.
 */
package app.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import app.web.support.WebAppSupport;

import org.json.JSONObject;

/**
 * One official-site history request on the bridge's executor: GET https://chat.deepseek.com +
 * path with the bound token and cookie. A session list is answered as one chunked reply; a
 * conversation read streams through WebAppSupport.importConversation. A cancelled or superseded
 * request gets no reply.
 */
public final class HistoryImportTask implements Runnable {
    public static final String ORIGIN = "https://chat.deepseek.com";

    public final WebLoginBridge bridge;
    /**
     * Snapshot of bridge.generation when the request was made; it is compared again before the
     * request and inside every posted action.
     */
    public final int generation;
    public final boolean flag;
    /**
     * Chooses the branch: non-null reads one conversation, null reads a session list.
     */
    public final String expectedSessionId;
    public final String path;
    public final String token;
    public final String cookie;
    /**
     * Passed on as ExportSource's throttled flag, with a fresh one-element last-reported cell.
     */
    public final boolean includeProgress;
    public final Consumer<String> sender;
    public final String id;

    public HistoryImportTask(WebLoginBridge bridge, int generation, boolean flag, String expectedSessionId, String path,
                             String token, String cookie, boolean includeProgress, Consumer<String> sender, String id) {
        this.bridge = bridge;
        this.generation = generation;
        this.flag = flag;
        this.expectedSessionId = expectedSessionId;
        this.path = path;
        this.token = token;
        this.cookie = cookie;
        this.includeProgress = includeProgress;
        this.sender = sender;
        this.id = id;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        String error = null;
        try {
            connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            if (bridge.clientId != null) connection.setRequestProperty("User-Agent", bridge.clientId);
            connection.setRequestProperty("Accept", "application/json");
            // Stored on the bridge before the generation check; only the posted cleanup clears it
            // again.
            bridge.connection = connection;
            // A stale generation throws "cancelled", which the IOException handler leaves without
            // a message.
            if (generation != bridge.generation) throw new IOException("cancelled");
            if (connection.getResponseCode() != 200) {
                throw new JsonParseException("官网响应未成功，导入进度已保留。");
            }
            try (InputStream in = connection.getInputStream()) {
                if (expectedSessionId != null) {
                    WebAppSupport.importConversation(bridge.cacheDir, in, expectedSessionId,
                            new ExportSource(bridge, generation, includeProgress, new long[1], sender, id),
                            new PendingRequest(generation, id, sender, bridge));
                } else {
                    JSONObject data = readList(in);
                    post(() -> WebLoginBridge.sendChunkedResponse(sender, id, data, null));
                }
            }
        } catch (JsonParseException e) {
            error = e.getMessage();
        } catch (java.nio.charset.CharacterCodingException e) {
            error = "官网对话结构不完整或已变化，已保留导入进度。";
        } catch (IOException e) {
            // "cancelled" and "page closed" end quietly; any other I/O failure reports the
            // connection message.
            if (!"cancelled".equals(e.getMessage()) && !"page closed".equals(e.getMessage())) {
                error = "连接失败，请检查网络后重试。";
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; no message is set, so only the cleanup runs.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            error = "官网对话结构不完整或已变化，已保留导入进度。";
        } finally {
            if (connection != null) connection.disconnect();
        }
        String message = error;
        // Posted on success too, so busy and connection are cleared; for a superseded generation
        // nothing here runs.
        post(() -> {
            if (message != null) WebLoginBridge.sendChunkedResponse(sender, id, null, message);
            bridge.busy = false;
            bridge.connection = null;
        });
    }

    /**
     * Reads a session page of at most 60 MiB and checks code and biz_code; answers biz_data (or
     * data when there is no biz_data).
     */
    public static JSONObject readList(InputStream in) throws IOException, org.json.JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            // Checked before writing, so the buffer never grows past 60 MiB (62,914,560 bytes).
            if (body.size() + read > 60 * 1024 * 1024) {
                throw new JsonParseException("此对话超过单次读取上限，请先导入其他对话。");
            }
            body.write(buffer, 0, read);
        }
        JSONObject root = new JSONObject(StandardCharsets.UTF_8.newDecoder()
                .decode(java.nio.ByteBuffer.wrap(body.toByteArray())).toString());
        // A missing code reads as -1 and fails below; 40003 gets its own login-expired message
        // first.
        int code = root.optInt("code", -1);
        if (code == 40003) throw new JsonParseException("官网登录已失效，请重新连接同一个账号。");
        JSONObject data = root.optJSONObject("data");
        // For example, code 0 with data.biz_code 5 still fails; a missing biz_code counts as 0.
        if (code != 0 || data == null || data.optInt("biz_code", 0) != 0) {
            throw new JsonParseException("官网响应未成功，导入进度已保留。");
        }
        JSONObject bizData = data.optJSONObject("biz_data");
        return bizData != null ? bizData : data;
    }

    /** Runs on the main thread while this request's generation is still current. */
    private void post(Runnable action) {
        bridge.mainHandler.post(() -> {
            // Checked on the main thread, where bridge.generation is compared at the moment the
            // action would run.
            if (generation == bridge.generation) action.run();
        });
    }
}
