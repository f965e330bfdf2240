/*
 * Handles a lost renderer process by destroying the WebView and returning true so the app itself
 * keeps running.
 */
package app.update;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class BlankWebViewClient extends WebViewClient {
    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        WebViewCompat.destroyWebView(webView);
        return true;
    }
}
