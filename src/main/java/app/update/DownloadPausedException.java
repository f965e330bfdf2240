package app.update;

/**
 * A silent download stops because the device left unmetered Wi-Fi or auto download was turned off.
 * It is a pause, not a failure: the partial file is kept for the next run.
 */
public final class DownloadPausedException extends Exception {
    public DownloadPausedException() {
        super("download paused");
    }
}
