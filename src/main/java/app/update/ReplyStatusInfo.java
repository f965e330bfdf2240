package app.update;

/**
 * Immutable "generating replies" part of PendingState: how many replies are pending, the first
 * session (route and action target), the text and title shown for a single task, and the large
 * icon. A null session id becomes "", blank texts take the defaults.
 */
public final class ReplyStatusInfo {
    public final int pendingReplyCount;
    public final String firstSessionId;
    public final String summaryLine;
    public final String sessionTitle;
    public final IconSpec icon;

    public ReplyStatusInfo(int pendingReplyCount, String firstSessionId, String summaryLine, String sessionTitle, IconSpec icon) {
        this.pendingReplyCount = pendingReplyCount;
        this.firstSessionId = firstSessionId == null ? "" : firstSessionId;
        this.summaryLine = AppHelpers.truncateSummary(140, summaryLine, "正在生成回复");
        this.sessionTitle = AppHelpers.truncateSummary(80, sessionTitle, "正在生成回复");
        this.icon = icon;
    }
}
