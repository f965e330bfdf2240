package app.update;

import java.util.function.Consumer;

/**
 * Progress context of one history read: the bridge and generation it belongs to, whether the page
 * asked for progress, when progress was last posted, and where replies go.
 */
public final class ExportSource {
    public final WebLoginBridge bridge;
    public final int generation;
    public final boolean throttled;
    public final long[] lastReported;
    public final Consumer callback;
    /** The request id the progress messages are addressed to. */
    public final String requestId;

    public ExportSource(WebLoginBridge bridge, int generation, boolean throttled, long[] lastReported, Consumer callback, String requestId) {
        this.bridge = bridge;
        this.generation = generation;
        this.throttled = throttled;
        this.lastReported = lastReported;
        this.callback = callback;
        this.requestId = requestId;
    }
}
