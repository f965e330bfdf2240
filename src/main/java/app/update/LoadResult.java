/*
 * Immutable load outcome. items is copied into an unmodifiable list, so later changes to the
 * caller's list do not show through.
 */
package app.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LoadResult {
    public final boolean success;
    public final boolean cached;
    public final List<String> items;

    public LoadResult(boolean success, boolean cached, List<String> items) {
        this.success = success;
        this.cached = cached;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }
}
