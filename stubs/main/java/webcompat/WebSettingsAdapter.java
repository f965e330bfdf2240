// Stand-in for androidx.webkit.internal.WebSettingsAdapter, WebSettingsCompat's provider adapter: the WebView-side settings
// calls. The adapter comes from the WebView provider, and there is none under Robolectric, so of()
// throws as the library does when the WebView lacks the feature.
package webcompat;

import android.webkit.WebSettings;

public abstract class WebSettingsAdapter {
    public static WebSettingsAdapter of(WebSettings settings) {
        throw webinternal.WebViewFeatureInternal.getUnsupportedOperationException();
    }

    public abstract void setAlgorithmicDarkeningAllowed(boolean allow);

    /** setForceDark(FORCE_DARK_OFF) through the provider. */
    public abstract void disableForceDark();
}
