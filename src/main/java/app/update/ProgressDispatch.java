package app.update;

/**
 * Hands a download progress snapshot (or null when the download ends) to the progress listener on
 * the main thread. Both kinds do the same.
 */
public final class ProgressDispatch implements Runnable {
    public final int kind;
    public final UpdateManager updater;
    public final ProgressInfo progress;

    public ProgressDispatch(UpdateManager updater, ProgressInfo progress, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.progress = progress;
    }

    @Override
    public void run() {
        ActivityEventConsumer listener = updater.progressListener;
        if (listener != null) listener.accept(progress);
    }
}
