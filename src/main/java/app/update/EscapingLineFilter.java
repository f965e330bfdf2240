package app.update;

import java.io.IOException;
import java.io.Writer;

public final class EscapingLineFilter implements StringPredicate {
    public final JsonStreamReader escaper;
    public final String[] keys;
    public final Writer writer;
    public final ExportProgressState sink;

    public EscapingLineFilter(String[] keys, Writer writer, JsonStreamReader escaper, ExportProgressState sink) {
        this.keys = keys;
        this.writer = writer;
        this.escaper = escaper;
        this.sink = sink;
    }

    @Override
    public final boolean accept(String key) throws IOException {
        // Keys not recognized against keys[0] are left to other filters; keys must be non-empty.
        // For accepted keys, the field name is written before the array body.
        if (!JsonStreamReader.isKnownField(keys[0], key)) {
            return false;
        }
        JsonStreamReader.writeFieldName(writer, key, true);
        escaper.copyResultField(key, writer, sink);
        return true;
    }
}
