// Stand-in for androidx.webkit.internal.WebViewFeatureInternal: the features the app checks. With no
// WebView provider, only the proxy override counts as supported by the WebView side (the stand-in
// ProxyController takes it); the others answer from the platform API level.
package webinternal;

import java.util.ArrayList;
import java.util.List;

import v.b_2;

/**
 * Support from the WebView side is a fixed flag here rather than asked of a provider, so only the
 * API level counts for these features: FORCE_DARK is unsupported at API 28 and supported at 29.
 */
public final class WebViewFeatureInternal {
    private static final List<b_2> features = new ArrayList<>();

    public static final b_2 ALGORITHMIC_DARKENING = feature("ALGORITHMIC_DARKENING", b_2.NO_FRAMEWORK, false);
    public static final b_2 FORCE_DARK = feature("FORCE_DARK", 29, false);
    public static final b_2 WEB_VIEW_RENDERER_TERMINATE = feature("WEB_VIEW_RENDERER_TERMINATE", 29, false);
    public static final b_2 WEB_MESSAGE_LISTENER = feature("WEB_MESSAGE_LISTENER", b_2.NO_FRAMEWORK, false);

    static {
        feature("WEB_VIEW_RENDERER_CLIENT_BASIC_USAGE", 29, false);
        feature("VISUAL_STATE_CALLBACK", 23, false);
        feature("MULTI_PROCESS", b_2.NO_FRAMEWORK, false);
        feature("DOCUMENT_START_SCRIPT", b_2.NO_FRAMEWORK, false);
        feature("SAVE_STATE", b_2.NO_FRAMEWORK, false);
        feature("PROXY_OVERRIDE", b_2.NO_FRAMEWORK, true);
        feature("PROXY_OVERRIDE_REVERSE_BYPASS", b_2.NO_FRAMEWORK, true);
    }

    private WebViewFeatureInternal() {}

    private static b_2 feature(String name, int frameworkApi, boolean webViewSupported) {
        b_2 apiFeature = new b_2(name, frameworkApi, webViewSupported);
        features.add(apiFeature);
        return apiFeature;
    }

    public static b_2 forName(String name) {
        for (b_2 apiFeature : features) {
            if (apiFeature.name.equals(name)) {
                return apiFeature;
            }
        }
        return null;
    }

    public static RuntimeException getUnsupportedOperationException() {
        return new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }
}
