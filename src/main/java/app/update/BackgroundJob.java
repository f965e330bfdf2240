package app.update;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Background job run performed by RunnableTask's last kind: every common job, then the job kept
 * under a key when the run's matcher accepts that key. running marks a run in progress (set by
 * whoever submits it, cleared when it ends); lastRunTime holds the elapsedRealtime of the latest
 * run.
 */
public final class BackgroundJob {
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static final AtomicLong lastRunTime = new AtomicLong(0L);
    /** Jobs every run performs, in order. */
    public static final List<Consumer<Context>> jobs = new ArrayList<>();
    /** Jobs a run performs only for their key. */
    public static final Map<String, Consumer<Context>> keyedJobs = new LinkedHashMap<>();

    private BackgroundJob() {
    }

    /**
     * Runs every job in order. The list is copied first, so a job may change the list.
     */
    public static void runAll(Context context) {
        List<Consumer<Context>> snapshot;
        synchronized (jobs) {
            snapshot = new ArrayList<>(jobs);
        }
        for (Consumer<Context> job : snapshot) {
            job.accept(context);
        }
    }

    /**
     * Runs the job kept under key; an unknown key does nothing.
     */
    public static void runFor(Context context, String key) {
        Consumer<Context> job;
        synchronized (keyedJobs) {
            job = keyedJobs.get(key);
        }
        if (job != null) {
            job.accept(context);
        }
    }
}
