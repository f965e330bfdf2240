/*
 * Runnable that passes its stored message to the UpdateManager's statusListener. Both kind values
 * take the same path, so kind does not change what happens.
 */
package app.update;

/**
 * Replaces anonymous UI callbacks in UpdateManager.
 */
public final class MessageRunnable implements Runnable {
    public final int kind;
    public final UpdateManager updater;
    public final String message;

    public MessageRunnable(UpdateManager updater, String message, int kind) {
        this.kind = kind;
        this.updater = updater;
        this.message = message;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // statusListener is read when run executes, not when the runnable is built.
                updater.statusListener.accept(message);
                break;
            default:
                updater.statusListener.accept(message);
                break;
        }
    }
}
