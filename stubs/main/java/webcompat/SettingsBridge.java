// Stand-in for androidx.webkit.WebSettingsCompat's provider adapter: the WebView-side settings
// calls. The adapter comes from the WebView provider, and there is none under Robolectric, so of()
// throws as the library does when the WebView lacks the feature.
package webcompat;

import android.webkit.WebSettings;

public abstract class SettingsBridge {
    public static SettingsBridge of(WebSettings settings) {
        throw webinternal.WebViewFeatureInternal.getUnsupportedOperationException();
    }

    public abstract void setDarkeningAllowed(boolean allow);

    /** setForceDark(FORCE_DARK_OFF) through the provider. */
    public abstract void disableForceDark();
}
