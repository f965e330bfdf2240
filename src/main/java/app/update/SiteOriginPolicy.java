package app.update;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SiteOriginPolicy {
    static {
        Collections.unmodifiableList(Arrays.asList(
                "https://alpha.mirror-one.example",
                "https://alpha.mainsite.example",
                "https://beta.mirror-one.example",
                "https://beta.mainsite.example",
                "https://gamma.mirror-one.example"
        ));
        Collections.unmodifiableList(Arrays.asList("https://web.mainsite.example"));
    }

    /**
     * One DNS label: 1 to 63 lowercase letters, digits or hyphens, with no hyphen at either end.
     */
    public static final java.util.regex.Pattern HOST_LABEL_PATTERN = java.util.regex.Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");
    /**
     * Dotted-quad shape only; octet values are not range-checked.
     */
    public static final java.util.regex.Pattern IPV4_PATTERN = java.util.regex.Pattern.compile("^[0-9]{1,3}(?:\\.[0-9]{1,3}){3}$");
    /**
     * Captures the text between each pair of double quotes, used to pull entries out of a
     * JSON-style array.
     */
    public static final java.util.regex.Pattern QUOTED_PATTERN = java.util.regex.Pattern.compile("\"([^\"]+)\"");

    /**
     * When true, the constructor loads no saved origins and getNonDeepseekHosts and
     * getAllowedHosts return empty sets.
     */
    public final boolean builtIn;
    public final String primaryOrigin;
    public final List fixedOrigins;
    public final List secondaryOrigins;
    public final ArrayList cloudOrigins;
    public final ArrayList dynamicOrigins;
    public final SiteOriginStore originStore;
    public final Object stateLock;

    /**
     * Copies the two fixed lists, then, outside built-in mode and with a store, loads saved
     * origins. Entries prefixed cloud: go to cloudOrigins, at most 16, leaving out the primary;
     * the rest go to dynamicOrigins, at most 16, if they are custom hosts not already fixed.
     * Invalid entries are dropped silently, and a prefs failure leaves both lists empty.
     */
    public SiteOriginPolicy(boolean builtIn, String primaryOrigin, List fixedOrigins, List secondaryOrigins, SiteOriginStore originStore) {
        this.stateLock = new Object();
        this.cloudOrigins = new ArrayList();
        this.dynamicOrigins = new ArrayList();
        this.builtIn = builtIn;
        this.primaryOrigin = primaryOrigin;
        this.fixedOrigins = Collections.unmodifiableList(new ArrayList(fixedOrigins));
        this.secondaryOrigins = Collections.unmodifiableList(new ArrayList(secondaryOrigins));
        this.originStore = originStore;
        if (!builtIn && originStore != null) {
            String raw = "";
            try {
                raw = originStore.context.getSharedPreferences("deepseek_site_origins", 0).getString("dynamic_site_origins", "");
            } catch (RuntimeException ignored) {
                raw = "";
            }

            if (raw != null && !raw.trim().isEmpty()) {
                LinkedHashSet cloudSet = new LinkedHashSet();
                LinkedHashSet dynamicSet = new LinkedHashSet();
                String trimmed = raw.trim();
                // A JSON-style array is read by its quoted entries, anything else as a separated list
                ArrayList entries = trimmed.startsWith("[") ? new ArrayList() : splitList(trimmed);
                if (entries.isEmpty()) {
                    java.util.regex.Matcher matcher = QUOTED_PATTERN.matcher(trimmed);

                    while (matcher.find()) {
                        // Undoes the \/ escape that JSON encoders may write.
                        entries.add(matcher.group(1).replace("\\/", "/"));
                    }

                    if (entries.isEmpty()) {
                        entries = splitList(trimmed);
                    }
                }

                for (Object value : entries) {
                    String item = (String) value;
                    if (item.startsWith("cloud:")) {
                        if (cloudSet.size() >= 16) {
                            continue;
                        }

                        String normalizedCloud = normalizeCloudOrigin(item.substring(6));
                        if (normalizedCloud != null && !normalizedCloud.equals(this.primaryOrigin)) {
                            cloudSet.add(normalizedCloud);
                        }
                        continue;
                    }

                    if (dynamicSet.size() >= 16) {
                        continue;
                    }

                    String normalizedOrigin = normalizeOrigin(item);
                    if (normalizedOrigin != null && isAllowedCustomHost(hostOf(normalizedOrigin))) {
                        if (!this.fixedOrigins.contains(normalizedOrigin)) {
                            dynamicSet.add(normalizedOrigin);
                        }
                    }
                }

                // The sets have already kept first-seen order and removed duplicates before the
                // lists are filled.
                this.cloudOrigins.clear();
                this.cloudOrigins.addAll(cloudSet);
                this.dynamicOrigins.clear();
                this.dynamicOrigins.addAll(dynamicSet);
            }
        }
    }

    /**
     * Hosts of the fixed and secondary origins that fall outside the three site domains, in list
     * order; empty in built-in mode. Cloud and dynamic origins are not included, and origins that
     * fail normalization are skipped.
     */
    public final Set getNonDeepseekHosts() {
        if (this.builtIn) {
            return Collections.emptySet();
        } else {
            LinkedHashSet hostSet = new LinkedHashSet();

            for (Object originObj : this.fixedOrigins) {
                String origin = (String) originObj;
                String host = hostOf(origin);
                if (host != null && !isDeepseekHost(host)) {
                    hostSet.add(host);
                }
            }

            for (Object originObj : this.secondaryOrigins) {
                String origin = (String) originObj;
                String host = hostOf(origin);
                if (host != null && !isDeepseekHost(host)) {
                    hostSet.add(host);
                }
            }

            return Collections.unmodifiableSet(hostSet);
        }
    }

    public final boolean isBuiltIn() {
        return this.builtIn;
    }

    public final boolean isAllowedOrigin(String origin) {
        String allowedOrigin = normalizeOrigin(origin);
        return allowedOrigin != null && this.getAllOrigins().contains(allowedOrigin);
    }

    /**
     * Hosts of all origins plus those of the secondary list, then the bare mainsite.example; empty
     * in built-in mode.
     */
    public final Set getAllowedHosts() {
        if (this.builtIn) {
            return Collections.emptySet();
        } else {
            LinkedHashSet allowedHosts = new LinkedHashSet(this.getHosts());
            LinkedHashSet secondaryHosts = new LinkedHashSet();

            for (Object originObj : this.secondaryOrigins) {
                String origin = (String) originObj;
                String host = hostOf(origin);
                if (host != null) {
                    secondaryHosts.add(host);
                }
            }

            allowedHosts.addAll(Collections.unmodifiableSet(secondaryHosts));
            allowedHosts.add("mainsite.example");
            return Collections.unmodifiableSet(allowedHosts);
        }
    }

    /**
     * Writes cloud entries with their cloud: prefix, then the dynamic origins, one per line;
     * splitList treats the newlines as separators, so the constructor can read this form back.
     * Empty lists give "".
     */
    public final String serialize() {
        ArrayList entries = new ArrayList(this.cloudOrigins.size() + this.dynamicOrigins.size());

        for (Object cloudObj : this.cloudOrigins) {
            String cloudOrigin = (String) cloudObj;
            entries.add("cloud:" + cloudOrigin);
        }

        entries.addAll(this.dynamicOrigins);
        return String.join("\n", entries);
    }

    /**
     * Hosts of getAllOrigins in the same order with duplicates removed; unlike the other host
     * queries it is not empty in built-in mode.
     */
    public final Set getHosts() {
        LinkedHashSet allowedHosts = new LinkedHashSet();

        for (Object originObj : this.getAllOrigins()) {
            String origin = (String) originObj;
            String host = hostOf(origin);
            if (host != null) {
                allowedHosts.add(host);
            }
        }

        return Collections.unmodifiableSet(allowedHosts);
    }

    public final Set getAllowedOrigins() {
        return java.util.Collections.unmodifiableSet(new LinkedHashSet(this.getAllOrigins()));
    }

    /**
     * Built-in mode returns the fixed list itself. Otherwise it returns primary, cloud, fixed and
     * dynamic origins in that order, duplicates removed, as a new unmodifiable snapshot taken
     * under stateLock.
     */
    public final List getAllOrigins() {
        synchronized (this.stateLock) {
            if (this.builtIn) {
                return this.fixedOrigins;
            } else {
                LinkedHashSet origins = new LinkedHashSet();
                origins.add(this.primaryOrigin);
                origins.addAll(this.cloudOrigins);
                origins.addAll(this.fixedOrigins);
                origins.addAll(this.dynamicOrigins);
                return Collections.unmodifiableList(new ArrayList(origins));
            }
        }
    }

    /**
     * Chooses built-in mode when the primary origin is not under a site domain; built-in mode
     * keeps only the primary and one download origin, with the primary as last resort. Otherwise
     * the fixed list is the primary plus each mirror URL that toExternalOrigin accepts, and the
     * secondary list holds the download origin and the external form of the web URL, in insertion
     * order.
     */
    public static SiteOriginPolicy createDefault(SiteOriginStore originStore) {
        String primary = normalizeOrigin("https://web.mainsite.example");
        if (primary == null) {
            primary = "https://web.mainsite.example";
        }

        boolean builtIn = !isDeepseekHost(hostOf(primary));
        String downloadOnlyOrigin;
        if (builtIn) {
            downloadOnlyOrigin = normalizeHttpsOrigin("");
            if (downloadOnlyOrigin == null) {
                downloadOnlyOrigin = normalizeOrigin("https://files.mainsite.example");
            }

            if (downloadOnlyOrigin == null) {
                downloadOnlyOrigin = primary;
            }

            return new SiteOriginPolicy(true, primary, Collections.singletonList(primary), Collections.singletonList(downloadOnlyOrigin), null);
        } else {
            LinkedHashSet fixedCollection = new LinkedHashSet();
            fixedCollection.add(primary);

            for (Object baseUrlObj : splitList("https://alpha.mirror-one.example,https://alpha.mainsite.example,https://beta.mirror-one.example,https://beta.mainsite.example,https://gamma.mirror-one.example")) {
                String baseUrl = (String) baseUrlObj;
                String externalFixedOrigin = toExternalOrigin(baseUrl);
                if (externalFixedOrigin != null) {
                    fixedCollection.add(externalFixedOrigin);
                }
            }

            String downloadOrigin = normalizeOrigin("https://files.mainsite.example");
            // The download origin must sit under a site domain; otherwise the literal files URL is
            // used.
            if (downloadOrigin == null || !isDeepseekHost(hostOf(downloadOrigin))) {
                downloadOrigin = "https://files.mainsite.example";
            }

            LinkedHashSet secondaryCollection = new LinkedHashSet();
            downloadOnlyOrigin = normalizeHttpsOrigin("");
            if (downloadOnlyOrigin != null && isDeepseekHost(hostOf(downloadOnlyOrigin))) {
                secondaryCollection.add(downloadOnlyOrigin);
            }

            secondaryCollection.add(downloadOrigin);

            for (Object baseUrlObj : splitList("https://web.mainsite.example")) {
                String baseUrl = (String) baseUrlObj;
                // The web origin's host is a subdomain rather than a bare site domain, so
                // toExternalOrigin returns it unchanged and it joins the secondary list.
                String externalOrigin = toExternalOrigin(baseUrl);
                if (externalOrigin != null) {
                    secondaryCollection.add(externalOrigin);
                }
            }

            ArrayList fixedList = new ArrayList(fixedCollection);
            secondaryCollection.iterator().next();
            return new SiteOriginPolicy(
                    false,
                    primary,
                    fixedList,
                    new ArrayList(secondaryCollection),
                    originStore
            );
        }
    }

    public static String normalizeCloudOrigin(String rawCloudOrigin) {
        if (rawCloudOrigin != null) {
            String origin = rawCloudOrigin.trim();
            if (!origin.isEmpty()) {
                if (!origin.contains("://")) {
                    String host = normalizeHost(origin);
                    if (host == null) {
                        return null;
                    }

                    origin = "https://" + host;
                }

                String origin2 = normalizeOrigin(origin);
                return origin2 != null && isAllowedCustomHost(hostOf(origin2)) ? origin2 : null;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String normalizeHttpsOrigin(String rawOrigin) {
        if (rawOrigin == null) {
            return null;
        }
        String origin = rawOrigin.trim();
        if (origin.isEmpty()) {
            return null;
        }

        java.net.URI uri;
        try {
            uri = java.net.URI.create(origin);
        } catch (IllegalArgumentException e) {
            return null;
        }

        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (uri.getRawUserInfo() != null) {
            return null;
        }

        // -1 means no explicit port; only the default 443 is allowed, and it is left out of the
        // result.
        int port = uri.getPort();
        if (port != -1 && port != 443) {
            return null;
        }

        // getHost returns null when the URI has no parsable host, and normalizeHost turns that
        // into null.
        String host = normalizeHost(uri.getHost());
        return host == null ? null : "https://" + host;
    }

    public static String normalizeOrigin(String rawOrigin) {
        if (rawOrigin == null) {
            return null;
        }

        String origin = rawOrigin.trim();
        if (origin.isEmpty()) {
            return null;
        }

        URI uri;
        try {
            uri = URI.create(origin);
        } catch (IllegalArgumentException e) {
            return null;
        }

        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (uri.getRawUserInfo() != null) {
            return null;
        }
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return null;
        }

        String rawPath = uri.getRawPath();
        if (rawPath != null && !rawPath.isEmpty() && !"/".equals(rawPath)) {
            return null;
        }

        int port = uri.getPort();
        if (port != -1 && port != 443) {
            return null;
        }

        String host = normalizeHost(uri.getHost());
        return host == null ? null : "https://" + host;
    }

    public static String normalizeHost(String rawHost) {
        if (rawHost == null) {
            return null;
        }
        String host = rawHost.trim().toLowerCase(java.util.Locale.ROOT);
        // The 253-char limit is checked before trailing dots are removed.
        if (!host.isEmpty() && host.length() <= 253) {
            while (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }

            // Rejecting colons rules out IPv6 literals and host:port forms.
            if (!host.isEmpty() && !host.startsWith(".") && !host.contains("..") && !host.contains(":")) {
                if (IPV4_PATTERN.matcher(host).matches()) {
                    return null;
                }

                String[] labels = host.split("\\.", -1);
                if (labels.length < 2) {
                    return null;
                }
                int count = labels.length;

                for (int index = 0; index < count; ++index) {
                    String label = labels[index];
                    if (!HOST_LABEL_PATTERN.matcher(label).matches()) {
                        return null;
                    }
                }

                // An all-digit top label is rejected, which also catches numeric names the IPv4
                // pattern misses, such as "1.2.3".
                return labels[labels.length - 1].matches("^[0-9]+$") ? null : host;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String hostOf(String allowedOrigin) {
        String origin = normalizeOrigin(allowedOrigin);
        return origin == null ? null : origin.substring("https://".length());
    }

    /**
     * True for any of the three site domains or any subdomain of them. Matching is by whole
     * labels: "xmainsite.example" is false, as it neither equals nor ends with
     * ".mainsite.example".
     */
    public static boolean isDeepseekHost(String hostCandidate) {
        String host = normalizeHost(hostCandidate);
        if (host != null && ("mainsite.example".equals(host) || host.endsWith(".mainsite.example"))) {
            return true;
        } else {
            String mirrorHost = normalizeHost(hostCandidate);
            if (mirrorHost != null && ("mirror-one.example".equals(mirrorHost) || mirrorHost.endsWith(".mirror-one.example"))) {
                return true;
            } else {
                mirrorHost = normalizeHost(hostCandidate);
                return mirrorHost != null && ("mirror-two.example".equals(mirrorHost) || mirrorHost.endsWith(".mirror-two.example"));
            }
        }
    }

    /**
     * Special-use names that never belong to a public site: localhost and the local, internal,
     * arpa, invalid and onion domains. Documentation names such as *.example are not reserved here.
     */
    public static boolean isReservedHost(String hostCandidate) {
        String host = normalizeHost(hostCandidate);
        // normalizeHost rejects single-label names, so a bare "localhost", in any case and with
        // surrounding spaces, is caught here before the suffix loop.
        if (host == null) {
            return "localhost".equalsIgnoreCase(hostCandidate == null ? null : hostCandidate.trim());
        }
        for (String suffix : new String[] {"localhost", "local", "internal", "arpa", "invalid", "onion"}) {
            // Matches a reserved name itself or anything ending in it after a dot, e.g.
            // "printer.local" or "a.localhost".
            if (host.equals(suffix) || host.endsWith("." + suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same label-wise match as isDeepseekHost, for the one domain in the literal.
     */
    public static boolean isDeepseekComHost(String hostCandidate) {
        String host = normalizeHost(hostCandidate);
        return host != null && ("deepseek.com".equals(host) || host.endsWith(".deepseek.com"));
    }

    /**
     * True only for strict subdomains of the three site domains. Example: "a.mirror-one.example"
     * passes, "mirror-one.example" fails.
     */
    public static boolean isAllowedCustomHost(String hostCandidate) {
        String host = normalizeHost(hostCandidate);
        if (host != null && host.endsWith(".mainsite.example") && host.length() > ".mainsite.example".length()) {
            return true;
        } else {
            String mirrorHost = normalizeHost(hostCandidate);
            if (mirrorHost != null && mirrorHost.endsWith(".mirror-one.example") && mirrorHost.length() > ".mirror-one.example".length()) {
                return true;
            } else {
                mirrorHost = normalizeHost(hostCandidate);
                return mirrorHost != null
                        && mirrorHost.endsWith(".mirror-two.example")
                        && mirrorHost.length() > ".mirror-two.example".length();
            }
        }
    }

    /**
     * Returns the normalized origin unless its host is one of the three bare site domains or
     * inside the domain checked by isDeepseekComHost; subdomains of the site domains pass.
     */
    public static String toExternalOrigin(String allowedOrigin) {
        String secondaryOrigin = normalizeOrigin(allowedOrigin);
        if (secondaryOrigin == null) {
            return null;
        } else {
            String host = hostOf(secondaryOrigin);
            return host != null
                    && !"mainsite.example".equals(host)
                    && !"mirror-one.example".equals(host)
                    && !"mirror-two.example".equals(host)
                    && !isDeepseekComHost(host)
                    ? secondaryOrigin
                    : null;
        }
    }

    /**
     * Splits on any run of commas, semicolons or whitespace and drops empty pieces, so "a, b;;c\n"
     * gives [a, b, c]; rawList must not be null.
     */
    public static ArrayList splitList(String rawList) {
        ArrayList result = new ArrayList();

        for (String item : rawList.split("[,\\s;]+")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }

        return result;
    }
}
