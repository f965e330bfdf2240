/*
 * Queues one telemetry event on its owner, then decides by mode whether to try a flush.
 */
package app.update;

import android.os.SystemClock;

public final class SendEventTask implements Runnable {
    public final WebTelemetry owner;
    public final String message;
    public final int mode;

    public SendEventTask(WebTelemetry owner, String message, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        int index = this.mode;
        WebTelemetry owner = this.owner;
        String message = this.message;
        // Mode 0 always tries a flush; other modes flush only when now is at or after nextFlushAt
        // and at least 3000 ms since lastFlushAt. Example: lastFlushAt 10000 and now 12000 is
        // throttled, while now 13000 passes if nextFlushAt allows.
        switch (index) {
            case 0:
                owner.eventStore.add(message);
                owner.maybeFlush();
                break;
            default:
                owner.eventStore.add(message);
                long elapsed = SystemClock.elapsedRealtime();
                boolean isThrottled = elapsed < owner.nextFlushAt || elapsed - owner.lastFlushAt < 3000L;
                if (!isThrottled) {
                    owner.maybeFlush();
                }
                break;
        }
    }
}
