// Stand-in for androidx.webkit.internal.WebViewRenderProcessImpl (shrunk name v.s): a renderer
// process, held through the platform object (c) or, with a WebView provider, its boundary (b).
package v;

import android.webkit.WebViewRenderProcess;

import java.lang.ref.WeakReference;

import org.chromium.support_lib_boundary.WebViewRendererBoundaryInterface;

public final class s extends u.b_2 {
    public final WebViewRendererBoundaryInterface b;
    public final WeakReference<WebViewRenderProcess> c;

    public s(WebViewRenderProcess process) {
        this.b = null;
        this.c = new WeakReference<>(process);
    }
}
