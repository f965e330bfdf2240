/*
 * Wraps a page reply as a JSON object with channel and data fields and posts it back on the port
 * the request came in on, after rechecking the bridge state that was captured when the request
 * arrived.
 */
package app.update;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * 将处理结果按原通道回传给发起消息的 WebMessagePort。
 * 仅当桥接代数、端口与页面地址仍与发起时一致时才回传。
 */
public final class ChannelReplier implements Consumer<String> {

    public final WebMessageHandler owner;
    public final int generation;
    public final WebMessagePort port;
    public final String expectedUrl;
    public final WebView webView;
    public final String channel;

    public ChannelReplier(WebMessageHandler owner, int generation, WebMessagePort port,
                          String expectedUrl, WebView webView, String channel) {
        this.owner = owner;
        this.generation = generation;
        this.port = port;
        this.expectedUrl = expectedUrl;
        this.webView = webView;
        this.channel = channel;
    }

    @Override
    public void accept(String reply) {
        final WebBridge bridge = owner.bridge;
        if (generation != bridge.generation) return;
        if (port != bridge.port) return;
        // The current URL goes through the same WebBridge.sanitizeUrl step that WebMessageHandler
        // applies, so both strings are compared in the same form.
        String curUrl = WebBridge.sanitizeUrl(webView.getUrl());
        if (!expectedUrl.equals(curUrl)) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("channel", channel);
            msg.put("data", reply);
            // A JSON or posting failure is swallowed, so the handler that produced the reply gets
            // no signal that it was lost.
            port.postMessage(new WebMessage(msg.toString()));
        } catch (Exception ignored) {}
    }
}
