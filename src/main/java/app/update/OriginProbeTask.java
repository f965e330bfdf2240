/*
 * Runs one origin probe as part of a parallel race in which several tasks share one lock, a
 * remaining counter, a found flag, a winner slot and three latches. Each task adds its result to
 * the shared list, then under the lock decrements remaining; the first flagged result becomes the
 * winner and releases foundLatch and doneLatch, and if the last task ends with no flagged result
 * those latches are released with no winner. finishedLatch counts down after each probe that
 * returns normally, so waiting on it covers all such probes.
 */
package app.update;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class OriginProbeTask implements Runnable {
    public final OriginProber source;
    public final String origin;
    public final String path;
    public final Set excluded;
    public final List results;
    public final Object lock;
    public final int[] remaining;
    public final boolean[] found;
    public final TaggedValue[] winner;
    public final CountDownLatch foundLatch;
    public final CountDownLatch doneLatch;
    public final CountDownLatch finishedLatch;

    public OriginProbeTask(OriginProber source, String origin, String path,
        Set excluded, List results, Object lock, int[] remaining,
        boolean[] found, TaggedValue[] winner, CountDownLatch foundLatch,
        CountDownLatch doneLatch, CountDownLatch finishedLatch) {
        this.source = source;
        this.origin = origin;
        this.path = path;
        this.excluded = excluded;
        this.results = results;
        this.lock = lock;
        this.remaining = remaining;
        this.found = found;
        this.winner = winner;
        this.foundLatch = foundLatch;
        this.doneLatch = doneLatch;
        this.finishedLatch = finishedLatch;
    }

    @Override
    public final void run() {
        OriginProber source = this.source;
        String origin = this.origin;
        String path = this.path;
        Set excluded = this.excluded;
        List results = this.results;
        Object lock = this.lock;
        int[] remaining = this.remaining;
        boolean[] found = this.found;
        TaggedValue[] parallelResult = this.winner;
        CountDownLatch foundLatch = this.foundLatch;
        CountDownLatch doneLatch = this.doneLatch;
        CountDownLatch finishedLatch = this.finishedLatch;

        TaggedValue probeResult = source.probeOrigin(origin, path, excluded);
        // results.add runs outside the lock, so the list given to every task must accept
        // concurrent adds.
        results.add(probeResult);
        synchronized (lock) {
            int left = --remaining[0];
            // found[0] makes foundLatch and doneLatch count down once per race. Example: with
            // three probes where the second is flagged, it wins; the third, seeing found set, only
            // decrements remaining.
            if (!found[0] && probeResult.flag) {
                parallelResult[0] = probeResult;
                found[0] = true;
                foundLatch.countDown();
                doneLatch.countDown();
            } else if (!found[0] && left <= 0) {
                found[0] = true;
                foundLatch.countDown();
                doneLatch.countDown();
            }
        }
        finishedLatch.countDown();
    }
}
