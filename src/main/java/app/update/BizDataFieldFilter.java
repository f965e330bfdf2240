/*
 * Bundles a stream reader, an output writer and an export state so a key-by-key predicate can hand
 * each key to the reader, returning its answer unchanged and letting any IOException propagate.
 */
package app.update;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Adapts JsonStreamReader.accept to StringPredicate, passing every key with the same bound
 * writer and parse state.
 */
public final class BizDataFieldFilter implements app.update.StringPredicate {
    public final JsonStreamReader filter;
    public final BufferedWriter writer;
    public final ExportProgressState context;

    public BizDataFieldFilter(JsonStreamReader filter, BufferedWriter writer, ExportProgressState context) {
        this.filter = filter;
        this.writer = writer;
        this.context = context;
    }

    @Override // app.update.StringPredicate
    public final boolean accept(String key) throws IOException {
        BufferedWriter writer = this.writer;
        ExportProgressState state = this.context;
        JsonStreamReader reader = this.filter;
        return reader.accept(key, writer, state);
    }
}
