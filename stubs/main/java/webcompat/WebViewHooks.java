// Stand-in for androidx.webkit.WebViewCompat's statics used by the app: the renderer client is set
// through the platform (API 29 and later), with the process handed over as a v.s.
package webcompat;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;

public final class WebViewHooks {
    /** Whether the WebView provider was loaded ahead of time; read only, nothing loads it here. */
    public static boolean preloaded;

    private WebViewHooks() {}

    public static void setRenderProcessClient(WebView webView, WebViewRenderProcessClient client) {
        if (Build.VERSION.SDK_INT < 29) {
            throw webinternal.WebViewFeatureInternal.getUnsupportedOperationException();
        }
        webView.setWebViewRenderProcessClient(client == null ? null : new FrameworkAdapter(client));
    }

    private static final class FrameworkAdapter extends android.webkit.WebViewRenderProcessClient {
        private final WebViewRenderProcessClient client;

        FrameworkAdapter(WebViewRenderProcessClient client) {
            this.client = client;
        }

        @Override
        public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess process) {
            client.onRenderProcessUnresponsive(view, process == null ? null : new v.s(process));
        }

        @Override
        public void onRenderProcessResponsive(WebView view, WebViewRenderProcess process) {
            client.onRenderProcessResponsive(view);
        }
    }
}
