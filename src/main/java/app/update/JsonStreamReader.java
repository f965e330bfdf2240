/*
 * Streams JSON from a Reader one char at a time, checks its structure and copies selected parts
 * into a Writer. A caller that has already consumed a top-level key and its colon passes the key
 * to accept, which copies known fields and stores counts and flags in an ExportProgressState.
 * Nested objects go through parseObject with a StringPredicate that decides per key whether it
 * reads the value itself. writeObject picks that predicate from an int kind, and kind 3 may
 * re-read buffered fields from the temp file with a second reader. The buffer, position and depth
 * are shared, so values must be read strictly in document order.
 */
package app.update;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Pull parser that checks JSON while reading it from its own 8192-char buffer. It copies the JSON
 * to a Writer without whitespace, or skips it when the writer is null. Every structural error
 * throws JsonParseException with the same message.
 */
public final class JsonStreamReader {
    /**
     * Strict JSON number grammar: "-0.5e+3" matches, while "01", "1." and ".5" do not, so
     * readNumberText rejects them even though it gathers their chars.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
    /**
     * Chars from position up to bufferLimit are still unread; when position reaches bufferLimit,
     * peekChar refills the whole buffer and resets position to 0.
     */
    public final char[] buffer = new char[8192];
    public int bufferLimit;
    /**
     * Current nesting level of objects and arrays: raised by enterNesting before each opener is
     * consumed and lowered after the matching closer.
     */
    public int depth;
    public final Reader reader;
    public int position;
    /**
     * Holds the RandomAccessFile that writeObject rewinds and re-parses for kind 3 objects; the
     * second reader created there shares this same store.
     */
    public final TempHistoryFile tempStore;

    public JsonStreamReader(Reader reader, TempHistoryFile tempStore) {
        this.reader = reader;
        this.tempStore = tempStore;
    }

    /**
     * Returns false without reading anything for unknown fields, leaving the value to the caller.
     * For known fields it reads the value, writes the field name, a colon and the value, records
     * counts or flags in progressState and returns true.
     */
    public final boolean accept(final String field, final BufferedWriter writer, final ExportProgressState progressState) throws IOException {
        boolean hasField = false;
        switch (field) {
            default:
                return false;
            case "messages":
            case "chat_messages": {
                // A leading comma is written only when an earlier field was written, which keeps
                // the output a valid object body.
                writeFieldName(writer, field, progressState.wroteField);
                // A null list is copied as the null literal; any other value must be an array.
                if (skipWhitespace() == 'n') {
                    readLiteral(writer);
                } else {
                    // Kind 2 sends each element to writeObject and caps the array at 100000
                    // elements; the element count returned here is what gets recorded.
                    final int count = parseArray(writer, 2, progressState);
                    if ("chat_messages".equals(field)) {
                        progressState.chatMessagesCount = count;
                    } else {
                        progressState.messagesCount = count;
                    }
                }
                progressState.wroteField = true;
                break;
            }
            case "has_more":
            case "current_message_id":
            case "total_messages":
            case "message_count": {
                writeFieldName(writer, field, progressState.wroteField);
                if ("total_messages".equals(field)) {
                    if (skipWhitespace() == 'n') {
                        readLiteral(writer);
                    } else {
                        // Must be a non-negative int: 12 gives 12 and 1e2 gives 100, while 1.5, -3
                        // and 2147483648 throw.
                        progressState.totalMessages = readNonNegativeInt(writer);
                    }
                } else if ("message_count".equals(field)) {
                    if (skipWhitespace() == 'n') {
                        readLiteral(writer);
                    } else {
                        progressState.messageCount = readNonNegativeInt(writer);
                    }
                } else {
                    // hasMore is set from the first char only: true for a value starting with t,
                    // false otherwise, including null. readLiteral below then checks and copies
                    // the full value.
                    if ("has_more".equals(field)) {
                        if (skipWhitespace() == 't') {
                            hasField = true;
                        }
                        progressState.hasMore = hasField;
                    }
                    // current_message_id and has_more go through readLiteral, so they may be a
                    // string, number, true, false or null, but an object or array throws.
                    readLiteral(writer);
                }
                progressState.wroteField = true;
                break;
            }
            case "chat_session": {
                writeFieldName(writer, field, progressState.wroteField);
                // The session object is copied through writeObject with kind 1.
                this.writeObject(writer, 1, progressState);
                progressState.wroteField = true;
                return true;
            }
        }
        return true;
    }

    /**
     * Copies any JSON value recursively with all whitespace dropped, e.g. { "a" : [1, 2] } becomes
     * {"a":[1,2]}; strings keep their escapes as written.
     */
    public final void copyValue(final Writer writer) throws IOException {
        final int next = skipWhitespace();
        // Anything other than { or [ is treated as a scalar; malformed input fails inside
        // readLiteral.
        if (next != 123 && next != 91) {
            this.readLiteral(writer);
            return;
        }
        final boolean isObject = next == 123;
        final int closing = isObject ? 125 : 93;
        enterNesting();
        ++this.position;
        writer.write(next);
        // An empty container skips the loop. Otherwise each comma must be followed by another
        // value, so a trailing comma as in [1,] fails when ] is read as a number.
        if (skipWhitespace() != closing) {
            while (true) {
                if (isObject) {
                    this.readString(writer, false);
                    this.expect(58);
                    writer.write(58);
                }
                this.copyValue(writer);
                if (this.skipWhitespace() != 44) {
                    break;
                }
                ++this.position;
                writer.write(44);
            }
        }
        // The closer must come next; depth drops only after it is consumed, mirroring enterNesting
        // above.
        this.expect(closing);
        writer.write(closing);
        --this.depth;
    }

    public final void enterNesting() throws JsonParseException {
        // Depth rises before the check, so the 97th nested level throws.
        if (++this.depth > 96) {
            throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
        }
    }

    public final void expect(final int n) throws JsonParseException {
        // Skips whitespace, then consumes exactly the one expected char. At end of stream peekChar
        // yields -1, which never equals a char, so truncated input throws here.
        if (this.skipWhitespace() != n) {
            throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
        }
        ++this.position;
    }

    /**
     * Tells whether a field is allowed for an event of the given type: type is allowed for every
     * type, unknown types allow nothing else, and the rest use space-separated name lists checked
     * by containsName.
     */
    public static boolean isKnownField(final String type, final String field) {
        if ("type".equals(field)) {
            return true;
        }
        switch (type) {
            default: {
                return false;
            }
            case "CONTENT_RISK":
            case "TIP":
            case "RESPONSE":
            case "REQUEST":
            case "TEMPLATE_RESPONSE": {
                return "content".equals(field);
            }
            case "THINK": {
                return containsName(field, "content elapsed_secs");
            }
            case "SEARCH":
            case "TOOL_SEARCH": {
                return containsName(field, "queries results status");
            }
            case "TOOL_OPEN": {
                // TOOL_OPEN accepts a name from either list, so its link fields and status or
                // result all pass.
                return containsName(field, "url title snippet site_name published_at signature source_page_url") || containsName(field, "status result");
            }
            case "TOOL_FIND": {
                return containsName(field, "status pattern");
            }
            case "TOOL_IMAGE_SEARCH": {
                return containsName(field, "results status image_indexes");
            }
            case "PARTIAL_FILE_READ": {
                return "ratio".equals(field);
            }
            case "READ_LINK": {
                return "results".equals(field);
            }
        }
    }

    /**
     * Writes the name between quotes exactly as given, then the colon; an IOException from the
     * writer leaves unchecked through rethrowUnchecked.
     */
    public static void writeFieldName(final Writer writer, final String name, final boolean prefix) {
        try {
            if (prefix) {
                writer.write(44);
            }
            writer.write(34);
            writer.write(name);
            writer.write("\":");
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * kind picks how elements are copied: 4 copies strings (non-strings go to writeObject), 6 copies
     * non-negative ints, and the rest go to writeObject. A null writer skips elements of any type.
     */
    public final int parseArray(final Writer writer, final int kind, final ExportProgressState exportProgressState) {
        try {
            // Nesting is counted before the [ is checked. The catch below rethrows every Throwable
            // unchanged, which lets writer IOExceptions out of this undeclared method.
            this.enterNesting();
            this.expect(91);
            if (writer != null) {
                writer.write(91);
            }
            int count = 0;
            if (this.skipWhitespace() != 93) {
                // The loop condition consumes the comma between elements; the position test after
                // it holds for any non-negative position and only advances past that comma. Output
                // commas go before every element after the first.
                do {
                    if (writer != null) {
                        if (count > 0) {
                            writer.write(44);
                        }
                        if (kind == 4 && this.skipWhitespace() == 34) {
                            this.readString(writer, false);
                        } else if (kind == 6) {
                            this.readNonNegativeInt(writer);
                        } else {
                            this.writeObject(writer, kind, exportProgressState);
                        }
                    } else {
                        final int next = this.skipWhitespace();
                        if (next == 91) {
                            this.parseArray(null, 0, null);
                        } else if (next == 123) {
                            this.parseObject(null);
                        } else {
                            this.readLiteral(null);
                        }
                    }
                    ++count;
                    // Only kind 2 arrays are capped: the 100001st element throws.
                    if (count > 100000 && kind == 2) {
                        throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                    }
                } while (this.skipWhitespace() == 44 && ++this.position >= 0);
            }
            this.expect(93);
            if (writer != null) {
                writer.write(93);
            }
            --this.depth;
            // The result is the element count, e.g. 2 for [{},{}].
            return count;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Accepts an int written bare or quoted: 42 and "42" both give 42, while 4.0, 1e3 or a quoted
     * string over 192 chars, which is collected as an empty string, throw.
     */
    public final int readInt() throws IOException {
        if (this.skipWhitespace() == 34) {
            try {
                return Integer.parseInt(this.readString(null, true));
            } catch (NumberFormatException ex) {
                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
            }
        }
        final String numberText = this.readNumberText(null);
        try {
            return Integer.parseInt(numberText);
        } catch (NumberFormatException ex2) {
            throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
        }
    }

    /**
     * For these four fields a non-null value is copied by shape: results as an array of kind 5
     * elements, queries as an array of strings, result as a kind 5 object, image_indexes as
     * non-negative ints. Null and every other field go through readLiteral.
     */
    public final void copyResultField(final String field, final Writer writer, final ExportProgressState exportProgressState) throws IOException {
        if ("results".equals(field) && this.skipWhitespace() != 110) {
            this.parseArray(writer, 5, exportProgressState);
            return;
        }
        if ("queries".equals(field) && this.skipWhitespace() != 110) {
            this.parseArray(writer, 4, exportProgressState);
            return;
        }
        if ("result".equals(field) && this.skipWhitespace() != 110) {
            this.writeObject(writer, 5, exportProgressState);
            return;
        }
        if ("image_indexes".equals(field) && this.skipWhitespace() != 110) {
            this.parseArray(writer, 6, exportProgressState);
            return;
        }
        this.readLiteral(writer);
    }

    /**
     * Reads one scalar at the current position: a string, one of null, true or false, or else a
     * number. A non-null writer receives exactly the text read.
     */
    public final void readLiteral(final Writer writer) {
        try {
            final int next = this.skipWhitespace();
            if (next == 34) {
                this.readString(writer, false);
                return;
            }
            String chars;
            switch (next) {
                case 'n': {
                    chars = "null";
                    break;
                }
                case 't': {
                    chars = "true";
                    break;
                }
                case 'f': {
                    chars = "false";
                    break;
                }
                default: {
                    chars = null;
                    break;
                }
            }
            if (chars == null) {
                this.readNumberText(writer);
                return;
            }
            // Each literal is matched char by char, so nul followed by end of stream fails at the
            // last char, as -1 is not l.
            for (int i = 0; i < chars.length(); ++i) {
                if (this.readChar() != chars.charAt(i)) {
                    throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                }
            }
            if (writer != null) {
                writer.write(chars);
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public final int readNonNegativeInt(final Writer writer) {
        try {
            this.skipWhitespace();
            try {
                // BigDecimal parses first, so forms like 1e2 or 1.0 still yield 100 and 1;
                // intValueExact throws for a nonzero fraction or a value outside int range, and
                // both become JsonParseException.
                final int intValueExact = new BigDecimal(this.readNumberText(writer)).intValueExact();
                // The text has already reached the writer before this sign check, so -3 is copied
                // and then rejected; -0 passes as 0.
                if (intValueExact < 0) {
                    throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                }
                return intValueExact;
            } catch (ArithmeticException ex) {
                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
            } catch (NumberFormatException ex2) {
                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Gathers a run of number chars, validates it against NUMBER_PATTERN and only then writes it,
     * so text that fails the pattern never reaches the writer.
     */
    public final String readNumberText(final Writer writer) throws IOException {
        final StringBuilder sb = new StringBuilder();
        while (true) {
            final int peekChar = this.peekChar();
            // Stops at the first char outside the set or at end of stream; an empty run, e.g. at {
            // or at end of input, fails the pattern below.
            if (peekChar < 0 || "-0123456789.eE+".indexOf((char)peekChar) < 0) {
                break;
            }
            // A run may hold at most 128 chars; the 129th throws.
            if (sb.length() == 128) {
                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
            }
            sb.append((char)this.readChar());
        }
        final String text = sb.toString();
        if (!JsonStreamReader.NUMBER_PATTERN.matcher(text).matches()) {
            throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
        }
        if (writer != null) {
            writer.write(text);
        }
        return text;
    }

    /**
     * With a null predicate the whole object is skipped. Otherwise each key is decoded and offered
     * to the predicate: on false the value is skipped here; on true this method does not read the
     * value, so the predicate must have consumed it before returning.
     */
    public final void parseObject(final StringPredicate stringPredicate) throws IOException {
        this.enterNesting();
        this.expect(123);
        Set<String> set;
        if (stringPredicate == null) {
            set = null;
        } else {
            set = new HashSet<String>();
        }
        // An empty object returns right after its closer, leaving depth as it was before the call.
        if (this.skipWhitespace() == 125) {
            this.expect(125);
            --this.depth;
            return;
        }
        do {
            // Keys are decoded only when a predicate needs them; a key longer than 192 chars
            // decodes to an empty string.
            final String s = this.readString(null, stringPredicate != null);
            this.expect(58);
            if (stringPredicate == null || !stringPredicate.accept(s)) {
                final int next = this.skipWhitespace();
                if (next == 123) {
                    this.parseObject(null);
                } else if (next == 91) {
                    this.parseArray(null, 0, null);
                } else {
                    this.readLiteral(null);
                }
            } else if (!set.add(s)) {
                // a handled key may appear only once per object
                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
            }
        } while (this.skipWhitespace() == 44 && ++this.position >= 0);
        this.expect(125);
        --this.depth;
    }

    /**
     * Returns the next char without consuming it, or -1 at end of stream; on -1 position and
     * bufferLimit are left unchanged.
     */
    public final int peekChar() {
        try {
            if (this.position == this.bufferLimit) {
                final int read = this.reader.read(this.buffer);
                if (read < 0) {
                    return -1;
                }
                this.bufferLimit = read;
                this.position = 0;
            }
            return (int)this.buffer[this.position];
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Consumes one char; at end of stream it returns -1 and leaves position where it was.
     */
    public final int readChar() {
        final int peekChar = this.peekChar();
        if (peekChar >= 0) {
            ++this.position;
        }
        return peekChar;
    }

    /**
     * The writer gets the raw text with escapes kept. When collect is set, the decoded value is
     * collected. Raw control chars below 32 and end of stream both throw.
     */
    public final String readString(final Writer writer, final boolean collect) {
        try {
            this.expect(34);
            if (writer != null) {
                writer.write(34);
            }
            StringBuilder sb;
            if (collect) {
                sb = new StringBuilder();
            } else {
                sb = null;
            }
            // Loops while the next char is at least a space; end of stream (-1) or a raw control
            // char leaves the loop and reaches the throw at the end.
            while (this.peekChar() >= 32) {
                final int start = this.position;
                int position = start;
                // Fast path: scans a plain run inside the current buffer only and hands it to the
                // writer in one call; a run crossing the buffer end is finished on the next pass
                // after peekChar refills.
                while (position < this.bufferLimit) {
                    final char c = this.buffer[position];
                    if (c < ' ' || c == '\"' || c == '\\') {
                        break;
                    }
                    ++position;
                    this.position = position;
                }
                if (position > start) {
                    final int n = position - start;
                    if (writer != null) {
                        writer.write(this.buffer, start, n);
                    }
                    // only up to 192 chars are collected; longer strings yield ""
                    if (sb != null) {
                        if (sb.length() + n <= 192) {
                            sb.append(this.buffer, start, n);
                        } else {
                            sb = null;
                        }
                    }
                } else {
                    // Here the next char is a quote or a backslash: a quote ends the string, and a
                    // backslash starts an escape that is copied to the writer as written.
                    final int readChar = this.readChar();
                    if (writer != null) {
                        writer.write(readChar);
                    }
                    if (readChar == 34) {
                        if (sb == null) {
                            return "";
                        }
                        return sb.toString();
                    }
                    if (readChar != 92) {
                        throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                    }
                    final int char1 = this.readChar();
                    if (char1 < 0) {
                        throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                    }
                    if (writer != null) {
                        writer.write(char1);
                    }
                    char c2;
                    // A u escape takes exactly four ASCII hex digits, e.g. 0041 gives 4*16+1 = 65,
                    // 'A'; the >127 test keeps out non-ASCII digits that Character.digit accepts,
                    // and surrogate pairs stay two separate chars.
                    if (char1 == 117) {
                        int n2 = 0;
                        for (int i = 0; i < 4; ++i) {
                            final int char2 = this.readChar();
                            if (char2 < 0 || char2 > 127 || Character.digit((char)char2, 16) < 0) {
                                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                            }
                            n2 = n2 * 16 + Character.digit((char)char2, 16);
                            if (writer != null) {
                                writer.write(char2);
                            }
                        }
                        c2 = (char)n2;
                    } else {
                        // Simple escapes map by position between the two strings, e.g. n sits at
                        // index 5 and maps to a newline; any other char after a backslash throws.
                        final int index = "\"\\/bfnrt".indexOf((char)char1);
                        if (index < 0) {
                            throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
                        }
                        c2 = "\"\\/\b\f\n\r\t".charAt(index);
                    }
                    if (sb != null) {
                        // An escape adds one char, so the test here is length below 192.
                        if (sb.length() < 192) {
                            sb.append(c2);
                        } else {
                            sb = null;
                        }
                    }
                }
            }
            throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Skips space, tab, LF and CR and returns the next char without consuming it, or -1 at end.
     */
    public final int skipWhitespace() {
        while (true) {
            final int peekChar = this.peekChar();
            if (peekChar != 32 && peekChar != 9 && peekChar != 10 && peekChar != 13) {
                break;
            }
            ++this.position;
        }
        return this.peekChar();
    }

    /**
     * Kinds other than 3 wrap a JsonFieldFilter pass in braces; kind 3 uses EventJsonWriter. The
     * one-element arrays are holders the filter can fill while parsing, and this method reads them
     * afterwards.
     */
    public final void writeObject(final Writer writer, final int kind, final ExportProgressState exportProgressState) throws IOException {
        if (kind != 3) {
            writer.write(123);
            final boolean[] array = { false };
            this.parseObject(new JsonFieldFilter(this, kind, writer, array, exportProgressState));
            writer.write(125);
        } else {
            final Writer[] tempWriters = { null };
            final String[] eventType = { null };
            final boolean[] hasField = { false };
            writer.write(123);
            this.parseObject(new EventJsonWriter(this, writer, hasField, eventType, exportProgressState, tempWriters));
            // Every kind 3 object must yield an event type through the filter; if eventType is
            // still null once the object is read, it throws.
            if (eventType[0] == null) {
                throw new JsonParseException("官网对话结构不完整或已变化，已保留导入进度。");
            }
            final Writer tempWriter = tempWriters[0];
            if (tempWriter != null) {
                // re-read the fields buffered in the temp file
                tempWriter.write(125);
                // The temp writer receives only the closing brace here, so its content must
                // already start with { to parse as an object; closing it before the rewind writes
                // out buffered text.
                tempWriters[0].close();
                final TempHistoryFile store = this.tempStore;
                final RandomAccessFile file = store.file;
                file.seek(0L);
                // A fresh reader with its own buffer and depth starts at offset 0; a new UTF-8
                // decoder reports malformed bytes as errors instead of replacing them.
                final JsonStreamReader tempReader = new JsonStreamReader(new BufferedReader(Channels.newReader(file.getChannel(), StandardCharsets.UTF_8.newDecoder(), 8192)), store);
                // The buffered fields are emitted into the same writer, inside the braces opened
                // above.
                tempReader.parseObject(new BufferedEventFieldFilter(eventType, writer, tempReader, exportProgressState));
            }
            writer.write(125);
        }
    }

    /**
     * Space-separated membership: status is found in "queries results status" as " status " inside
     * the padded list, while an empty key or one with a space never matches, so a name cannot span
     * two entries.
     */
    public static boolean containsName(final String key, final String str) {
        return !key.isEmpty() && key.indexOf(32) < 0 && (" " + str + " ").contains(" " + key + " ");
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrowUnchecked(t).
        throw (T) exception;
    }
}
