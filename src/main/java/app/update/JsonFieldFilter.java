/*
 * Per-field callback used while JsonStreamReader streams objects. From state, it decides which
 * field names to keep, then writes each kept name and copies its value to out. Some fields are
 * inspected on the way through, recording into result whether the id equals sessionId, the listed
 * message count and the is_empty flag. fragments arrays are handed back to the reader for nested
 * parsing. written is a one-element array shared across calls, which records whether any field was
 * already written.
 */
package app.update;

import java.io.Writer;

public final class JsonFieldFilter implements StringPredicate {
    public final JsonStreamReader reader;
    public final int state;
    public final Writer out;
    public final boolean[] written;
    public final ExportProgressState result;

    public JsonFieldFilter(JsonStreamReader reader, int state, Writer out, boolean[] written, ExportProgressState result) {
        this.reader = reader;
        this.state =state;
        this.out =out;
        this.written = written;
        this.result =result;
    }

    @Override
    public final boolean accept(String n) {
        // Only states 1, 2, 4 and 5 have name lists. A state of 0 throws NullPointerException, and
        // any other value throws AssertionError.
        int state = this.state;
        if (state == 0) {
            throw new NullPointerException();
        }
        boolean keep;
        switch(state) {
            case 1:
                keep = JsonStreamReader.containsName(n,
                        "id title current_message_id inserted_at updated_at message_count is_empty");
                break;
            case 2:
                keep = JsonStreamReader.containsName(n,
                        "message_id id parent_id role status thinking_enabled search_enabled accumulated_token_usage inserted_at fragments content");
                break;
            case 4:
                keep = "query".equals(n);
                break;
            case 5:
                keep = JsonStreamReader.containsName(n,
                        "url title snippet site_name published_at signature source_page_url");
                break;
            default:
                throw new AssertionError();
        }

        if (!keep) return false;
        // written[0] is passed before it is set, so only the first kept field sees false.
        JsonStreamReader.writeFieldName(out, n, written[0]);
        written[0] = true;
        JsonStreamReader p = reader;
        Writer w = out;
        if (state == 1 && "id".equals(n)) {
            result.matched = result.sessionId.equals(p.readString(w, true));
            return true;
        }
        if (state == 1 && "message_count".equals(n)) {
            // 110 is 'n': the value is null
            if (p.skipWhitespace() == 110) {
                p.readLiteral(w);
                return true;
            }
            // A non-null count is read as a non-negative int and stored in listedCount.
            result.listedCount = p.readNonNegativeInt(w);
            return true;
        }
        if (state == 1 && "is_empty".equals(n)) {
            // 116 is 't': the value is true
            result.empty = p.skipWhitespace() == 116;
            p.readLiteral(w);
            return true;
        }
        // A non-null fragments value is parsed as an array in state 3 rather than copied. A null
        // value falls through to readLiteral.
        if ("fragments".equals(n) && p.skipWhitespace() != 110) {
            p.parseArray(w, 3, result);
            return true;
        }
        p.readLiteral(w);
        return true;

    }
}
