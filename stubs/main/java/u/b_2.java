// Stand-in for androidx.webkit's WebViewFeature, WebViewRenderProcess and the ProxyController
// holder, which the shrinker merged into one class (u.b_2). There is no WebView provider under
// Robolectric: a feature is supported when the platform API level provides it, except the proxy
// override, which the stand-in ProxyController (v.q_2) takes.
package u;

import v.q_2;

import webinternal.WebViewFeatureInternal;

public abstract class b_2 {
    /** The ProxyController. */
    public static final q_2 a = new q_2();

    /** WebViewFeature.isFeatureSupported: false for a feature name it does not know. */
    public static boolean isSupported(String feature) {
        v.b_2 apiFeature = WebViewFeatureInternal.forName(feature);
        return apiFeature != null && (apiFeature.isSupportedByFramework() || apiFeature.isSupportedByWebView());
    }
}
