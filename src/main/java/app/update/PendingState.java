/*
 * Snapshot of foreground work: a chat session, an import, a text-to-speech session and an update
 * download. The session and the import count only while active is true. Several queries build on
 * activeCount, and report a progress value, an indeterminate flag or an action key only when
 * exactly one piece of work is shown. withSpeechState copies the snapshot but keeps the current
 * download progress.
 */
package app.update;

/**
 * Aggregated foreground work state.
 */
public final class PendingState {
    /**
     * EMPTY is active but holds no work, so its activeCount is 0.
     */
    public static final PendingState EMPTY = new PendingState(true, null, null, null, null);

    public final boolean active;
    public final ReplyStatusInfo sessionInfo;
    public final ImportProgress importState;
    public final TtsReadState speechState;
    public final ProgressInfo progressState;

    public PendingState(
            boolean active,
            ReplyStatusInfo sessionInfo,
            ImportProgress importState,
            TtsReadState speechState,
            ProgressInfo progressState) {
        this.active = active;
        this.sessionInfo = sessionInfo;
        this.importState = importState;
        this.speechState = speechState;
        this.progressState = progressState;
    }

    /**
     * Appends text, separated by a middle dot from what the builder already holds.
     */
    public static void appendSeparated(StringBuilder builder, String text) {
        if (builder.length() > 0) {
            builder.append(" · ");
        }
        builder.append(text);
    }

    /**
     * Counts the pieces of work that are currently shown.
     */
    public int activeCount() {
        boolean active = this.active;
        // Example: active with a session and a download gives 2; the same with active false gives
        // 1, because speech and download count regardless of active.
        int count = active && sessionInfo != null ? 1 : 0;
        if (active && importState != null) count++;
        if (speechState != null) count++;
        return progressState != null ? count + 1 : count;
    }

    public boolean hasNonSpeechWork() {
        // && binds tighter than ||, so a download counts even when active is false.
        return active && (sessionInfo != null || importState != null) || progressState != null;
    }

    public boolean isSpeechOnly() {
        return speechState != null && activeCount() == 1;
    }

    public boolean isIndeterminate() {
        if (activeCount() != 1) return false;
        // A lone download of unknown size, with totalBytes 0, is indeterminate.
        if (progressState != null) return progressState.totalBytes <= 0L;
        if (active && importState != null) return importState.indeterminate;
        // A lone chat session is indeterminate and a lone speech session is not.
        return active && sessionInfo != null;
    }

    public int singleProgress() {
        if (activeCount() != 1) return 0;
        // A lone download returns 100 rather than its percent.
        if (progressState != null) return 100;
        // A lone import returns its total field.
        if (active && importState != null) return importState.total;
        return 0;
    }

    /**
     * Returns the control action for the only running piece of work, or null.
     */
    public String singleActionKey() {
        if (activeCount() != 1) return null;
        // Because activeCount is 1, at most one branch can match; a paused speech session offers
        // resume-tts, otherwise pause-tts.
        if (speechState != null) return speechState.paused ? "resume-tts" : "pause-tts";
        if (active && importState != null) return "pause-import";
        if (progressState != null) return "cancel-update";
        if (active && sessionInfo != null) return "stop-chat";
        return null;
    }

    public boolean hasNonUpdateWork() {
        // Unlike hasNonSpeechWork, this counts speech and ignores the download.
        return active && (sessionInfo != null || importState != null) || speechState != null;
    }

    public boolean hasAnyWork() {
        return hasNonSpeechWork() || speechState != null;
    }

    public PendingState withSpeechState(
            boolean active,
            ReplyStatusInfo sessionInfo,
            ImportProgress importState,
            TtsReadState speechState) {
        // progressState is carried over from this snapshot; the other four values come from the
        // arguments.
        return new PendingState(active, sessionInfo, importState, speechState, this.progressState);
    }

}
