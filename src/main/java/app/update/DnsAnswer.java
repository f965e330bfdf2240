package app.update;

import java.util.ArrayList;

/**
 * Pairs the answer addresses with their minimum TTL in seconds; both fields are final.
 */
public final class DnsAnswer {
    public final ArrayList addresses;
    public final long ttlSeconds;

    public DnsAnswer(ArrayList addresses, long ttlSeconds) {
        this.addresses = addresses;
        this.ttlSeconds = ttlSeconds;
    }
}
