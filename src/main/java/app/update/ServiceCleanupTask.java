package app.update;

import land.deepseek.app.BackgroundTaskService;

/**
 * Main-thread work for BackgroundTaskService. Kind 0 applies a state published by syncState to the
 * live service. Kind 1 (read-aloud loading) and kind 2 (reply started from a notification) are the
 * 12 s timeouts: when the engine has not replaced the placeholder state by then, the placeholder
 * part is dropped and the notification follows (the service stops when nothing is left).
 */
public final class ServiceCleanupTask implements Runnable {
    public final BackgroundTaskService service;
    public final PendingState state;
    public final int kind;

    public ServiceCleanupTask(BackgroundTaskService service, PendingState state, int kind) {
        this.service = service;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            service.cancelTimeout();
            service.updateNotification(state);
            return;
        }
        if (service.pendingTimeout == this) {
            service.pendingTimeout = null;
        }
        // A newer state (from the page or a later action) means the engine answered.
        if (BackgroundTaskService.taskState != state) {
            return;
        }
        PendingState next = kind == 1
                ? state.withSpeechState(state.active, state.sessionInfo, state.importState, null)
                : state.withSpeechState(state.active, null, state.importState, state.speechState);
        BackgroundTaskService.taskState = next;
        service.updateNotification(next);
    }
}
