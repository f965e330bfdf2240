package app.update;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Delivers one chunk of a history read on the main thread, only while the request's generation is
 * still current, and always releases the reader that waits for it.
 */
public final class ChunkDeliveryTask implements Runnable {
    public final WebLoginBridge target;
    public final int generation;
    public final boolean last;
    public final Consumer callback;
    public final String payload;
    public final AtomicBoolean delivered;
    public final CountDownLatch done;

    public ChunkDeliveryTask(WebLoginBridge target, int generation, boolean last, Consumer callback, String payload, AtomicBoolean delivered, CountDownLatch done) {
        this.target = target;
        this.generation = generation;
        this.last = last;
        this.callback = callback;
        this.payload = payload;
        this.delivered = delivered;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            if (generation == target.generation) {
                callback.accept(payload);
                delivered.set(true);
            }
        } finally {
            done.countDown();
        }
    }
}
