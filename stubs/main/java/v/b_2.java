// Stand-in for androidx.webkit.internal.ApiFeature (shrunk name v.b_2): one WebView feature, with
// the API level that brings it into the framework and whether the WebView side supports it.
package v;

import android.os.Build;

public final class b_2 {
    /** For a feature the framework does not have at any API level. */
    public static final int NO_FRAMEWORK = Integer.MAX_VALUE;

    public final String name;
    private final int frameworkApi;
    private final boolean webViewSupported;

    public b_2(String name, int frameworkApi, boolean webViewSupported) {
        this.name = name;
        this.frameworkApi = frameworkApi;
        this.webViewSupported = webViewSupported;
    }

    public boolean isSupportedByFramework() {
        return Build.VERSION.SDK_INT >= frameworkApi;
    }

    public boolean isSupportedByWebView() {
        return webViewSupported;
    }
}
