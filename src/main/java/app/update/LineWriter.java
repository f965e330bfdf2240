package app.update;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Adapts JsonStreamReader.accept to StringPredicate, passing every line with the same bound
 * writer and parse state.
 */
public final class LineWriter implements app.update.StringPredicate {
    public final JsonStreamReader filter;
    public final BufferedWriter writer;
    public final ExportProgressState context;

    public LineWriter(JsonStreamReader filter, BufferedWriter writer, ExportProgressState context) {
        this.filter = filter;
        this.writer = writer;
        this.context = context;
    }

    @Override // app.update.StringPredicate
    public final boolean accept(String line) throws IOException {
        BufferedWriter writer = this.writer;
        ExportProgressState state = this.context;
        JsonStreamReader reader = this.filter;
        return reader.accept(line, writer, state);
    }
}
