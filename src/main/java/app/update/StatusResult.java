package app.update;

/**
 * Status code with a label and an enabled flag.
 */
public final class StatusResult {
    public final boolean enabled;
    public final String label;
    public final int code;

    /**
     * Arguments come in the order code, label, enabled.
     */
    public StatusResult(int code, String label, boolean enabled) {
        this.enabled = enabled;
        this.label = label;
        this.code = code;
    }



}
