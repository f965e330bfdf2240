/*
 * Holds a raw List and a long timestamp in two final fields.
 */
package app.update;

import java.util.List;

public final class TimedList {
    public TimedList(List items, long timestamp) {
        this.items = items;
        this.timestamp = timestamp;
    }

    public final List items;
    public final long timestamp;
}
