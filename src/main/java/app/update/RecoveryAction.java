package app.update;

/**
 * A recovery decision: status selects the action, enabled turns on the software-render fallback,
 * bypass marks a retry or clear that goes around the usual rule.
 */
public final class RecoveryAction {
    public final int status;
    public final boolean enabled;
    public final boolean bypass;

    public RecoveryAction(int status, boolean enabled, boolean bypass) {
        this.status = status;
        this.enabled = enabled;
        this.bypass = bypass;
    }
}
