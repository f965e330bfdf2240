package app.update;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Adapts JsonStreamReader.handleField to StringPredicate, passing every line with the same bound
 * writer and parse state.
 */
public final class LineWriter implements app.update.StringPredicate {
    public final JsonStreamReader filter;
    public final BufferedWriter writer;
    public final ParseState context;

    public LineWriter(JsonStreamReader filter, BufferedWriter writer, ParseState context) {
        this.filter = filter;
        this.writer = writer;
        this.context = context;
    }

    @Override // app.update.StringPredicate
    public final boolean accept(String line) throws IOException {
        BufferedWriter writer = this.writer;
        ParseState state = this.context;
        JsonStreamReader reader = this.filter;
        return reader.handleField(line, writer, state);
    }
}
