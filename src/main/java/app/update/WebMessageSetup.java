/*
 * Completion callback that opens a WebMessage channel to a page. It acts only if the bridge's
 * generation still equals the one captured at creation and the WebView's sanitized URL still
 * equals the expected url. It then replaces the bridge's port with the first port of a new
 * channel, attaches a WebMessageHandler to that port, and posts the message to the page with the
 * second port.
 */
package app.update;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

public final class WebMessageSetup implements ValueCallback {
    public WebMessageSetup(WebBridge webBridge, int generation, String url, WebView webView, String message) {
        this.owner = webBridge;
        this.generation = generation;
        this.url = url;
        this.webView = webView;
        this.message = message;
    }

    public final WebBridge owner;
    public final int generation;
    public final String url;
    public final WebView webView;
    public final String message;

    @Override
    public void onReceiveValue(Object value) {
        final String message = this.message;
        WebBridge webBridge = owner;
        final int currentGeneration = webBridge.generation;
        final int generation = this.generation;
        if (generation == currentGeneration) {
            // ready is reset before reconnecting. A stale generation leaves the bridge completely
            // untouched.
            webBridge.ready = false;
            final WebView webView = this.webView;
            final String url = this.url;
            // Only connect if the page is still on the expected origin
            if (url.equals(WebBridge.sanitizeUrl(webView.getUrl()))) {
                // Any older port is closed first, so only the newest channel stays open on this
                // side.
                if (webBridge.port != null) {
                    try {
                        webBridge.port.close();
                    } catch (Exception ignored) {
                    }
                    webBridge.port = null;
                }
                final WebMessagePort[] ports = webView.createWebMessageChannel();
                final WebMessagePort webMessagePort = ports[0];
                webBridge.port = webMessagePort;
                webMessagePort.setWebMessageCallback(new WebMessageHandler(webBridge, generation, webMessagePort, url, webView));
                try {
                    // The second port is transferred to the page. Using Uri.parse(url) as the
                    // target origin limits delivery to a page on that origin.
                    webView.postWebMessage(new WebMessage(message, new WebMessagePort[]{ports[1]}), Uri.parse(url));
                } catch (Exception e) {
                    // If posting fails, the bridge's port is cleared only when no newer port has
                    // replaced it, and both ends of this channel are closed.
                    if (webBridge.port == webMessagePort) {
                        webBridge.port = null;
                    }
                    try {
                        ports[0].close();
                    } catch (Exception ignored) {
                    }
                    try {
                        ports[1].close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
