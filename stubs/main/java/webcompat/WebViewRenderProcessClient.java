// Stand-in for androidx.webkit.WebViewRenderProcessClient, merged by the shrinker with
// WebViewFeature (isSupported, from u.b_2): told when a WebView's renderer stops and resumes
// responding.
package webcompat;

import android.webkit.WebView;

public abstract class WebViewRenderProcessClient extends u.b_2 {
    /** process is the renderer (a v.s); null when the platform gave none. */
    public abstract void onRenderProcessUnresponsive(WebView view, u.b_2 process);

    public abstract void onRenderProcessResponsive(WebView view);
}
