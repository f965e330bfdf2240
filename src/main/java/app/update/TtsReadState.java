/*
 * Text-to-speech display state. The constructor truncates title and subtitle and supplies defaults
 * for them, and stores active as false whenever paused is true.
 */
package app.update;

/**
 * Immutable description of the visible native text-to-speech session.
 */
public final class TtsReadState {
    public final String title;
    public final String subtitle;
    public final boolean active;
    public final boolean paused;
    public final IconSpec control;

    public TtsReadState(String title, String subtitle, boolean active, boolean paused, IconSpec control) {
        this.title = AppHelpers.truncateSummary(80, title, "语音朗读");
        // The default subtitle follows paused: a paused text when paused, a reading text
        // otherwise.
        this.subtitle = AppHelpers.truncateSummary(140, subtitle, paused ? "已暂停" : "朗读中");
        this.active = active && !paused;
        this.paused = paused;
        this.control = control;
    }

}
