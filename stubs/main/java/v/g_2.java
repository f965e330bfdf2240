// Stand-in for androidx.webkit.internal.JavaScriptReplyProxyImpl (shrunk name v.g_2): posts a reply
// to the page through the WebView provider's boundary object.
package v;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class g_2 {
    public final JsReplyProxyBoundaryInterface a;

    public g_2(JsReplyProxyBoundaryInterface boundary) {
        this.a = boundary;
    }
}
