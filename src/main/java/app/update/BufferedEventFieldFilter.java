package app.update;

import java.io.IOException;
import java.io.Writer;

public final class BufferedEventFieldFilter implements StringPredicate {
    public final JsonStreamReader reader;
    public final String[] eventType;
    public final Writer writer;
    public final ExportProgressState sink;

    public BufferedEventFieldFilter(String[] eventType, Writer writer, JsonStreamReader reader, ExportProgressState sink) {
        this.eventType = eventType;
        this.writer = writer;
        this.reader = reader;
        this.sink = sink;
    }

    @Override
    public final boolean accept(String key) throws IOException {
        // Keys not recognized against eventType[0] are left to other filters; eventType must be non-empty.
        // For accepted keys, the field name is written before the array body.
        if (!JsonStreamReader.isKnownField(eventType[0], key)) {
            return false;
        }
        JsonStreamReader.writeFieldName(writer, key, true);
        reader.copyResultField(key, writer, sink);
        return true;
    }
}
