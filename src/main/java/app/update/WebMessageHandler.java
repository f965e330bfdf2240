/*
 * Receives page messages on a WebMessagePort and drops any that arrive after the bridge's
 * generation, port or sanitized URL has changed. It routes the rest by channel. A valid message is
 * a JSON object with string channel and data. Five channels go to a bridge handler together with a
 * ChannelReplier, while LandApp data goes to mainConsumer with no reply. Messages longer than
 * 262144 characters are never dispatched; for the five reply channels an error reply is sent if
 * the channel and id can be recovered.
 */
package app.update;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * 接收页面经 WebMessagePort 发来的消息，按通道分发给桥接处理器。
 */
public final class WebMessageHandler extends WebMessagePort.WebMessageCallback {

    public final WebBridge bridge;
    public final int generation;
    public final WebMessagePort port;
    public final String expectedUrl;
    public final WebView webView;

    public WebMessageHandler(WebBridge owner, int generation, WebMessagePort port,
                             String expectedUrl, WebView webView) {
        this.bridge = owner;
        this.generation = generation;
        this.port = port;
        this.expectedUrl = expectedUrl;
        this.webView = webView;
    }

    @Override
    public void onMessage(WebMessagePort p, WebMessage m) {
        // These are the same three checks ChannelReplier makes, so a request is checked both on
        // receipt and again when its reply is posted.
        if (generation != bridge.generation) return;
        if (port != bridge.port) return;
        String curUrl = WebBridge.sanitizeUrl(webView.getUrl());
        if (!expectedUrl.equals(curUrl)) return;
        final String raw = m.getData();
        if (raw == null) return;
        // The limits count characters, not bytes: 262144 is 256K chars and 524288 is 512K.
        if (raw.length() > 262144) {
            // 超大消息：先尝试解析出通道与 id，失败则从首尾片段探测
            String channel = null;
            Object msgId = null;
            if (raw.length() <= 524288) {
                // 仅在 ≤512KB 时尝试完整 JSON 解析
                try {
                    JSONObject obj = new JSONObject(raw);
                    channel = obj.optString("channel", null);
                    String dataFromEnvelope = obj.optString("data", null);
                    // The id sits inside data, which is itself a JSON string, so it needs a second
                    // parse. Only numeric or string ids are kept.
                    if (dataFromEnvelope != null && !dataFromEnvelope.isEmpty()) {
                        try {
                            JSONObject inner = new JSONObject(dataFromEnvelope);
                            Object idVal = inner.opt("id");
                            if (idVal instanceof Number || idVal instanceof String) msgId = idVal;
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            }
            if (channel == null || msgId == null) {
                // The probes cover the first 256 chars and, for longer input, the last 256.
                // max(256, ...) stops the tail from overlapping the head; for example, length
                // 300000 takes chars from 299744 onward.
                final String headProbe = raw.substring(0, Math.min(raw.length(), 256));
                final String tailProbe = raw.length() > 256
                        ? raw.substring(Math.max(256, raw.length() - 256)) : "";
                if (channel == null) {
                    java.util.regex.Matcher channelMatcher = WebBridge.CHANNEL_PATTERN.matcher(headProbe);
                    if (channelMatcher.find()
                            || (!tailProbe.isEmpty() && (channelMatcher = WebBridge.CHANNEL_PATTERN.matcher(tailProbe)).find())) {
                        channel = channelMatcher.group(1);
                    }
                }
                if (msgId == null) {
                    java.util.regex.Matcher idMatcher = WebBridge.ID_PATTERN.matcher(headProbe);
                    if (idMatcher.find()
                            || (!tailProbe.isEmpty() && (idMatcher = WebBridge.ID_PATTERN.matcher(tailProbe)).find())) {
                        String num = idMatcher.group(1),
                               sq  = idMatcher.group(2);
                        // A group-1 match is parsed as a long, and otherwise the group-2 text
                        // becomes the id. A group-1 value that does not fit in a long leaves msgId
                        // null, so no error reply is sent.
                        if (num != null) { try { msgId = Long.parseLong(num); } catch (NumberFormatException ignored) {} }
                        else if (sq != null) msgId = sq;
                    }
                }
            }
            // LandApp and unknown channels get no error reply, just as LandApp never receives a
            // reply callback on the normal path.
            if (channel != null && msgId != null
                    && ("LandNative".equals(channel) || "LandNotify".equals(channel)
                    || "LandDevice".equals(channel) || "LandPhone".equals(channel)
                    || "LandHistory".equals(channel))) {
                try {
                    final String errMsg = new JSONObject()
                            .put("id", msgId)
                            .put("error", "消息过长")
                            .toString();
                    // The error is wrapped the way ChannelReplier wraps replies, with data holding
                    // the inner JSON as a string rather than a nested object.
                    final String wrapped = new JSONObject().put("channel", channel).put("data", errMsg).toString();
                    port.postMessage(new WebMessage(wrapped));
                } catch (Exception ignored) {}
            }
            // Oversized messages never reach any handler, even when an error reply was sent.
            return;
        }
        try {
            final JSONObject root = new JSONObject(raw);
            // If either key is missing this throws, and the outer catch drops the message
            // silently.
            final String channel = root.getString("channel");
            final String data = root.getString("data");
            // The replier captures this handler's generation, port and URL, so a reply is checked
            // against the bridge again at send time.
            Consumer<String> reply = new ChannelReplier(this, generation, port, expectedUrl, webView, channel);
            if ("LandNative".equals(channel))       {
                bridge.nativeHandler.accept(data, reply);
            }
            else if ("LandNotify".equals(channel))  {
                bridge.notifyHandler.accept(data, reply);
            }
            else if ("LandDevice".equals(channel))  {
                bridge.deviceHandler.accept(data, reply);
            }
            else if ("LandPhone".equals(channel))   {
                bridge.phoneHandler.accept(data, reply);
            }
            else if ("LandHistory".equals(channel)) {
                bridge.historyHandler.accept(data, reply);
            }
            else if ("LandApp".equals(channel))     {
                // LandApp payloads longer than 256 characters are dropped without any reply.
                if (data.length() <= 256) bridge.mainConsumer.accept(data);
            }
        } catch (Exception ignored) {}
    }
}
