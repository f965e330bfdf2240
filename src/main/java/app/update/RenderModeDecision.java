package app.update;

/**
 * Chromium major version with a reason and a software flag.
 */
public final class RenderModeDecision {
    public final boolean software;
    public final String reason;
    public final int chromiumMajor;

    /**
     * Arguments come in the order chromiumMajor, reason, software.
     */
    public RenderModeDecision(int chromiumMajor, String reason, boolean software) {
        this.software = software;
        this.reason = reason;
        this.chromiumMajor = chromiumMajor;
    }



}
