package app.update;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Takes the phone login's reply for a history "open" request: binds the official-site token,
 * cookie and user id to the bridge and answers the page with the subject, or passes the error on.
 * A reply for an earlier generation is ignored.
 */
public final class LoginResultConsumer implements Consumer<String> {
    public final int generation;
    public final String id;
    public final Consumer<String> sender;
    public final WebLoginBridge bridge;

    public LoginResultConsumer(int generation, String id, Consumer<String> sender, WebLoginBridge bridge) {
        this.generation = generation;
        this.id = id;
        this.sender = sender;
        this.bridge = bridge;
    }

    @Override
    public void accept(String reply) {
        WebLoginBridge bridge = this.bridge;
        if (bridge.generation != generation) return;
        bridge.loginPending = false;
        bridge.busy = false;
        String error = "官网连接已失效，请重新连接同一个账号。";
        try {
            JSONObject result = new JSONObject(reply);
            String token = result.optString("token");
            String subject = result.optString("userId");
            if (!result.has("error") && !token.isEmpty() && !subject.isEmpty()) {
                bridge.token = token;
                bridge.cookie = result.optString("cookie");
                bridge.expectedSubject = subject;
                WebLoginBridge.sendChunkedResponse(sender, id, new JSONObject().put("subject", subject), null);
                return;
            }
            if (!result.optString("error").isEmpty()) error = result.optString("error");
        } catch (Exception ignored) {
        }
        WebLoginBridge.sendChunkedResponse(sender, id, null, error);
    }
}
