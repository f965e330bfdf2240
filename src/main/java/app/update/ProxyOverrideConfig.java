package app.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The WebView proxy override: one proxy rule (proxy URL, scheme filter) and the bypass rules. With
 * reverseBypass the bypass rules list the only hosts that use the proxy.
 */
public final class ProxyOverrideConfig {
    public final String proxyUrl;
    public final String schemeFilter;
    public final List<String> bypassRules;
    public final boolean reverseBypass;

    public ProxyOverrideConfig(String proxyUrl, String schemeFilter, List<String> bypassRules, boolean reverseBypass) {
        this.proxyUrl = proxyUrl;
        this.schemeFilter = schemeFilter;
        this.bypassRules = Collections.unmodifiableList(new ArrayList<>(bypassRules));
        this.reverseBypass = reverseBypass;
    }
}
