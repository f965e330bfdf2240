package app.update;

import java.util.function.BooleanSupplier;

import land.deepseek.app.MainActivity;

/**
 * Kind 0 (target UpdateManager) answers whether a running download must stop: a cancel, a destroyed
 * manager, or a pause asked of a silent download. Any other kind (target MainActivity) answers
 * whether the app is in front, so dialogs may show and an install may start at once.
 */
public final class StopCondition implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public StopCondition(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (kind) {
            case 0: {
                UpdateManager manager = (UpdateManager) target;
                return manager.cancelFlag.get() || manager.destroyed
                        || (manager.silentDownloading && manager.abortFlag.get());
            }
            default: {
                MainActivity activity = (MainActivity) target;
                return activity.resumed && !activity.isFinishing();
            }
        }
    }
}
