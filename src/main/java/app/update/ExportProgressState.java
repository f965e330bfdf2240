package app.update;

/**
 * What the parser saw at one place the conversation data can sit (directly in data, or in
 * data.biz_data). Counts are -1 while unknown.
 */
public final class ExportProgressState {
    public final String sessionId;
    public boolean wroteField;
    /** Lengths of the chat_messages and messages arrays. */
    public int chatMessagesCount = -1;
    public int messagesCount = -1;
    /** Top-level total_messages and message_count. */
    public int totalMessages = -1;
    public int messageCount = -1;
    /** chat_session.message_count. */
    public int listedCount = -1;
    /** has_more is true. */
    public boolean hasMore;
    /** chat_session.id equals sessionId. */
    public boolean matched;
    /** chat_session.is_empty is true. */
    public boolean empty;

    public ExportProgressState(String sessionId) {
        this.sessionId = sessionId;
    }
}
