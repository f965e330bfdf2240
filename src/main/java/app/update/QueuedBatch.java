package app.update;

import java.util.ArrayList;

/**
 * Pairs an untyped item list with a timestamp; both fields are final.
 */
public final class QueuedBatch {
    public final ArrayList items;
    public final long timestamp;

    public QueuedBatch(ArrayList items, long timestamp) {
        this.items = items;
        this.timestamp = timestamp;
    }
}
