/*
 * Builds JSON command strings, validates session ids and maps route names to typed targets, and
 * also serves as a plain two-object holder. buildMessage turns a command type, session id and
 * optional text into a JSON string, or null when the type is unknown or its inputs fail
 * validation. isValidSessionId is the shared check used by buildMessage and parseRoute, and
 * parseRoute returns instances whose type and value are both strings. The two-argument constructor
 * instead stores the objects that unregister later casts back and detaches.
 */
package app.update;

import java.util.Locale;

// Also serves as the cancellation handle of a registered back-press callback.
public final class BridgeMessage {
    /**
     * Object-typed so the same fields hold either two strings or the pair used by unregister.
     */
    public final Object type;
    public final Object value;

    /**
     * kind 1 turns a null type into an empty string, any other kind keeps type as given; value is
     * never null from this constructor.
     */
    public BridgeMessage(int kind, String type, String value) {
        switch (kind) {
            case 1:
                this.type = type == null ? "" : type;
                this.value = value == null ? "" : value;
                return;
            default:
                this.type = type;
                this.value = value == null ? "" : value;
                return;
        }
    }

    /**
     * Every branch that inserts sessionId checks it first, so only letters, digits, '-' and '_'
     * reach the JSON unescaped. stop-chat falls back to a message without sessionId when the id is
     * invalid, while retry-chat, read-aloud and inline-reply return null instead.
     */
    public static String buildMessage(String type, String sessionId, String text) {
        if ("stop-chat".equals(type)) {
            return isValidSessionId(sessionId)
                ? "{\"type\":\"stop-chat\",\"sessionId\":\"" + sessionId + "\"}"
                : "{\"type\":\"stop-chat\"}";
        }
        if ("pause-import".equals(type)) {
            return "{\"type\":\"pause-import\"}";
        }
        if ("stop-tts".equals(type)) {
            return "{\"type\":\"stop-tts\"}";
        }
        if ("pause-tts".equals(type)) {
            return "{\"type\":\"pause-tts\"}";
        }
        if ("resume-tts".equals(type)) {
            return "{\"type\":\"resume-tts\"}";
        }
        if ("retry-chat".equals(type)) {
            if (!isValidSessionId(sessionId)) {
                return null;
            }
            return "{\"type\":\"retry-chat\",\"sessionId\":\"" + sessionId + "\"}";
        }
        if ("read-aloud".equals(type)) {
            if (!isValidSessionId(sessionId)) {
                return null;
            }
            return "{\"type\":\"read-aloud\",\"sessionId\":\"" + sessionId + "\"}";
        }
        // Anything not matched above must be inline-reply with a valid id and non-null text,
        // otherwise the result is null.
        if (!"inline-reply".equals(type) || !isValidSessionId(sessionId) || text == null) {
            return null;
        }
        String trim = text.trim();
        if (trim.isEmpty()) {
            return null;
        }
        // Trimmed text is capped at 2000 chars before escaping, e.g. 2500 chars become the first
        // 2000, so the escaped output can still be longer than 2000.
        if (trim.length() > 2000) {
            trim = trim.substring(0, 2000);
        }
        StringBuilder builder = new StringBuilder("{\"type\":\"inline-reply\",\"sessionId\":\"");
        builder.append(sessionId);
        builder.append("\",\"text\":\"");
        String escaped;
        if (trim == null || trim.isEmpty()) {
            escaped = "";
        } else {
            // Escape the text for a JSON string that is also safe to embed in HTML/script.
            StringBuilder outBuilder = new StringBuilder(trim.length() + 16);
            for (int i = 0; i < trim.length(); i++) {
                char c = trim.charAt(i);
                switch (c) {
                    case '"':
                        outBuilder.append("\\\"");
                        continue;
                    case '\\':
                        outBuilder.append("\\\\");
                        continue;
                    case '\n':
                        outBuilder.append("\\n");
                        continue;
                    case '\r':
                        outBuilder.append("\\r");
                        continue;
                    case '\t':
                        outBuilder.append("\\t");
                        continue;
                    case '<':
                        outBuilder.append("\\u003c");
                        continue;
                    case '>':
                        outBuilder.append("\\u003e");
                        continue;
                    // 8232 and 8233 are U+2028 and U+2029, the line and paragraph separators that
                    // JSON allows raw but older JavaScript string literals do not.
                    case 8232:
                        outBuilder.append("\\u2028");
                        continue;
                    case 8233:
                        outBuilder.append("\\u2029");
                        continue;
                }
                if (c < ' ') {
                    outBuilder.append(String.format(Locale.US, "\\u%04x", (int) c));
                    continue;
                }
                outBuilder.append(c);
            }
            escaped = outBuilder.toString();
        }
        builder.append(escaped);
        builder.append("\"}");
        return builder.toString();
    }

    /**
     * Accepts 1 to 160 ASCII letters, digits, hyphens or underscores; e.g. "abc_1-2" passes, while
     * "a b", an empty string or 161 chars fail.
     */
    public static boolean isValidSessionId(String str) {
        if (str == null || str.isEmpty() || str.length() > 160) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!((c >= 'a' && c <= 'z')
                || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9')
                || c == '-'
                || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Route and argument are trimmed before matching, and a null argument counts as empty. session
     * needs a valid id, tickets takes an empty or valid id, import, recharge and update-install
     * ignore the argument, and unknown routes give null.
     */
    public static BridgeMessage parseRoute(String route, String arg) {
        if (route == null) {
            return null;
        }
        String safeArg = arg == null ? "" : arg.trim();
        switch (route.trim()) {
            case "session":
                return isValidSessionId(safeArg)
                    ? new BridgeMessage(0, "session", safeArg)
                    : null;
            case "tickets":
                if (safeArg.isEmpty()) {
                    return new BridgeMessage(0, "tickets", "");
                }
                return isValidSessionId(safeArg)
                    ? new BridgeMessage(0, "tickets", safeArg)
                    : null;
            case "import":
                return new BridgeMessage(0, "import", "");
            case "recharge":
                return new BridgeMessage(0, "recharge", "");
            case "update-install":
                return new BridgeMessage(0, "update-install", "");
            default:
                return null;
        }
    }

    /**
     * Only valid on an instance made by the two-argument constructor; on a string-based instance
     * the casts throw ClassCastException.
     */
    public void unregister() {
        androidx.activity.w onBackPressedCallback =
            (androidx.activity.w) this.value;
        kotlin.collections.ArrayDeque onBackPressedCallbacks =
            onBackPressedCallback.b;
        androidx.activity.v_2 onBackPressedCallbackHandle =
            (androidx.activity.v_2) this.type;
        // Removes the handle from the b collection, clears c if it points at the same handle,
        // drops this object from the handle's cancellables, then runs and clears
        // enabledChangedCallback once.
        onBackPressedCallbacks.remove(onBackPressedCallbackHandle);
        if (kotlin.jvm.internal.Intrinsics.areEqual(onBackPressedCallback.c, onBackPressedCallbackHandle)) {
            onBackPressedCallback.c = null;
        }
        onBackPressedCallbackHandle.cancellables.remove(this);
        kotlin.jvm.functions.Function0 cancellable = onBackPressedCallbackHandle.enabledChangedCallback;
        if (cancellable != null) {
            cancellable.invoke();
        }
        onBackPressedCallbackHandle.enabledChangedCallback = null;
    }

    /**
     * The fields are filled crosswise: value holds the first argument and type the second,
     * matching the casts in unregister.
     */
    public BridgeMessage(androidx.activity.w dispatcher, androidx.activity.v_2 callback) {
        this.value = dispatcher;
        this.type = callback;
    }
}
