/*
 * Immutable result of one manifest lookup: the chosen URL, found and fallback flags, elapsed
 * milliseconds and healthy origins.
 */
package app.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ManifestResult
{
    public final String url;
    public final boolean found;
    public final boolean fallback;
    public final long elapsedMs;
    public final List<String> healthyOrigins;
    public ManifestResult(String url,boolean found,boolean fallback,long elapsedMs,List<String> healthyOrigins)
    {
        this.url = url;
        this.found = found;
        this.fallback = fallback;
        this.elapsedMs = elapsedMs;
        // Copying first keeps later changes to the caller's list from showing through, and a null
        // list throws.
        this.healthyOrigins = Collections.unmodifiableList(new ArrayList<>(healthyOrigins));
    }
}
