/*
 * Adapts MainActivity callbacks to java.util.function.Consumer, and kind picks which activity
 * method gets the argument. Kind 0 rebuilds the activity's pending state around a new
 * ProgressInfo, kind 1 passes a String to handleTitle, and any other kind passes a String to
 * pushUpdateStatus.
 */
package app.update;

import java.util.function.Consumer;

import land.deepseek.app.MainActivity;

public final class ActivityEventConsumer implements Consumer {
    public final int kind; // 0 = Profile, other kinds = String forwarded to the activity
    public final MainActivity activity;

    public ActivityEventConsumer(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object arg) {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                ProgressInfo profile = (ProgressInfo) arg;
                PendingState state = activity.taskState;
                // A new PendingState is built that copies active, sessionInfo, importState and
                // speechState from the current taskState and swaps in only the incoming progress
                // value.
                activity.applyPendingState(new PendingState(state.active, state.sessionInfo, state.importState, state.speechState, profile));
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                String title = (String) arg;
                activity.handleTitle(title);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                String url = (String) arg;
                activity.pushUpdateStatus(url);
                return;
            }
        }
    }
}
