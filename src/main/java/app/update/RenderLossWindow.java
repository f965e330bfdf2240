package app.update;

/**
 * Holds recent timestamps within a one-minute window.
 */
public final class RenderLossWindow {
    public final long[] crashTimes = new long[3];
    public final long[] killTimes = new long[4];
    public int crashCount;

    public int killCount;

    /**
     * Drops entries older than one minute, appends now and returns the new count.
     */
    public static int pruneAndAppend(long[] buckets, int used, long now) {
        // Keeps entries 0 to 60000 ms old, in their order. Timestamps later than now have a
        // negative age and are dropped.
        int kept = 0;
        for (int i = 0; i < used; i++) {
            long age = now - buckets[i];
            if (age >= 0 && age <= 60000) buckets[kept++] = buckets[i];
        }
        // The full branch runs only when every old entry was kept. The oldest is then shifted out,
        // so the count stays at the array length.
        if (kept < buckets.length) buckets[kept++] = now;
        else {
            // Full: drop the oldest entry.
            System.arraycopy(buckets, 1, buckets, 0, buckets.length - 1);
            buckets[buckets.length - 1] = now;
            kept = buckets.length;
        }
        return kept;
    }

}
