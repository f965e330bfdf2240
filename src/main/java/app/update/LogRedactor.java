/*
 * Builds compact JSON fragments and scrubs strings before they are logged. The append helpers add
 * one name/value pair to a shared StringBuilder. A one-element boolean array carries the
 * "something already appended" flag between calls, so a comma goes before every pair after the
 * first. quoteJson escapes names and string values. The sanitizers keep whitelisted characters up
 * to a length cap, and redactSensitive also collapses whitespace and replaces sensitive-looking
 * substrings with placeholders.
 */
package app.update;

import java.util.regex.Pattern;

public abstract class LogRedactor {

    public static final Pattern EMAIL_PATTERN =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    public static final Pattern PHONE_PATTERN =
            Pattern.compile("(?:\\+?86[-\\s]?)?1[3-9]\\d{9}");
    /**
     * Case-insensitive: a keyword, optional '=', ':' or spaces, then at least six characters other
     * than whitespace, ',' or ';'. The keyword is replaced along with the value, e.g.
     * "token=abc123xyz" becomes "[redacted]", while a value shorter than six characters stays.
     */
    public static final Pattern SECRET_PATTERN =
            Pattern.compile("(?i)\\b(?:bearer|token|cookie|session|sk-[a-z0-9_-]+)[=:\\s]*[^\\s,;]{6,}");
    /**
     * Runs of 24 or more hex digits bounded by word boundaries, so a shorter hex string or one
     * glued to other letters is kept.
     */
    public static final Pattern HEX_ID_PATTERN =
            Pattern.compile("\\b[A-Fa-f0-9]{24,}\\b");
    /**
     * Matches from '?' up to the next whitespace or '#', so query strings in URLs are dropped with
     * their parameters.
     */
    public static final Pattern QUERY_PATTERN =
            Pattern.compile("\\?[^\\s#]*");
    /**
     * A slash followed by 20 or more id-like characters; sanitizeRoutePath uses it to replace long
     * segments with "/:id".
     */
    public static final Pattern PATH_ID_PATTERN =
            Pattern.compile("/[A-Za-z0-9_-]{20,}");

    /**
     * The caller creates appended with false for each object and passes the same array to every
     * append call; each helper sets it to true after writing.
     */
    public static void appendBoolean(StringBuilder sb, boolean[] appended, String name, boolean value) {
        if (appended[0]) {
            sb.append(',');
        }
        appended[0] = true;
        sb.append(LogRedactor.quoteJson(name)).append(':').append(value ? "true" : "false");
    }

    public static void appendStringIfPresent(StringBuilder sb, boolean[] appended, String name, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (appended[0]) {
            sb.append(',');
        }
        appended[0] = true;
        sb.append(LogRedactor.quoteJson(name)).append(':').append(LogRedactor.quoteJson(value));
    }

    public static void appendLong(StringBuilder sb, boolean[] appended, String name, long value) {
        if (appended[0]) {
            sb.append(',');
        }
        appended[0] = true;
        sb.append(LogRedactor.quoteJson(name)).append(':').append(value);
    }

    /**
     * raw is inserted without quoting or escaping, so it must already be valid JSON such as a
     * number or a nested object.
     */
    public static void appendRawIfPresent(StringBuilder sb, boolean[] appended, String name, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        if (appended[0]) {
            sb.append(',');
        }
        appended[0] = true;
        sb.append(LogRedactor.quoteJson(name)).append(':').append(raw);
    }

    public static String quoteJson(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\b':
                    out.append("\\b");
                    break;
                case '\f':
                    out.append("\\f");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
        return out.toString();
    }

    /**
     * The path ends at whichever of '?' or '#' comes first, and it must start with '/' after
     * trimming, otherwise "" is returned. Long segments become "/:id" before filtering, and the
     * ':' survives because it is whitelisted. For example "/chat/s/abcdefghijklmnopqrstuvwxyz?x=1"
     * gives "/chat/s/:id".
     */
    public static String sanitizeRoutePath(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        int end = value.length();
        int query = value.indexOf('?');
        if (query >= 0 && query < end) {
            end = query;
        }
        int fragment = value.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String path = value.substring(0, end).trim();
        if (!path.startsWith("/")) {
            return "";
        }
        path = LogRedactor.PATH_ID_PATTERN.matcher(path).replaceAll("/:id");
        StringBuilder out = new StringBuilder(Math.min(path.length(), 80));
        // The 80-character cap counts kept characters, not scanned ones, so dropped characters do
        // not use up the limit.
        for (int i = 0; i < path.length() && out.length() < 80; i++) {
            char c = path.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '/'
                    || c == '-'
                    || c == '_'
                    || c == '.'
                    || c == ':') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Disallowed characters are dropped rather than replaced, and maxLength caps the kept
     * characters, e.g. (5, "a b-c!d") gives "ab-cd".
     */
    public static String sanitizeTag(int maxLength, String value) {
        if (value == null || value.isEmpty() || maxLength <= 0) {
            return "";
        }
        String trimmed = value.trim();
        StringBuilder out = new StringBuilder(Math.min(trimmed.length(), maxLength));
        for (int i = 0; i < trimmed.length() && out.length() < maxLength; i++) {
            char c = trimmed.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '.'
                    || c == '_'
                    || c == '-'
                    || c == ':'
                    || c == '+'
                    || c == '@') {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Control characters, DEL and tabs become spaces, and runs of spaces collapse to one before
     * trimming.
     */
    public static String redactSensitive(int maxLength, String value) {
        if (value == null || value.isEmpty() || maxLength <= 0) {
            return "";
        }
        StringBuilder compact = new StringBuilder(Math.min(value.length(), maxLength * 2));
        boolean lastSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < ' ' || c == 127 || c == '\t') {
                c = ' ';
            }
            if (c == ' ') {
                if (!lastSpace) {
                    compact.append(' ');
                    lastSpace = true;
                }
            } else {
                compact.append(c);
                lastSpace = false;
            }
        }
        String out = compact.toString().trim();
        // The replacements run in a fixed order: query strings, emails, phones, secrets, then hex
        // ids. Truncation to maxLength comes after all of them, so each pattern sees the whole
        // text.
        out = LogRedactor.QUERY_PATTERN.matcher(out).replaceAll("");
        out = LogRedactor.EMAIL_PATTERN.matcher(out).replaceAll("[email]");
        out = LogRedactor.PHONE_PATTERN.matcher(out).replaceAll("[phone]");
        out = LogRedactor.SECRET_PATTERN.matcher(out).replaceAll("[redacted]");
        out = LogRedactor.HEX_ID_PATTERN.matcher(out).replaceAll("[id]");
        if (out.length() > maxLength) {
            return out.substring(0, maxLength).trim();
        }
        return out;
    }

    /**
     * Allows spaces and '/' as well, caps the result at 48 kept characters, and trims again
     * because a kept space can end up at either edge, e.g. "  v1.2 / beta!  " gives "v1.2 / beta".
     */
    public static String sanitizeLabel(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String trimmed = value.trim();
        StringBuilder out = new StringBuilder(Math.min(trimmed.length(), 48));
        for (int i = 0; i < trimmed.length() && out.length() < 48; i++) {
            char c = trimmed.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == ' '
                    || c == '.'
                    || c == '_'
                    || c == '-'
                    || c == ':'
                    || c == '+'
                    || c == '/') {
                out.append(c);
            }
        }
        return out.toString().trim();
    }
}
