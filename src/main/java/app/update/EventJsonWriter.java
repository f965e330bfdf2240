/*
 * Filters the keys of one streamed JSON object, copying the wanted fields from encoder's input to
 * out. Its mutable state sits in one-element arrays shared with the caller: whether a field has
 * been written, the event type once seen, and a side buffer opened on demand. accept returns true
 * for a key it consumed and false for one it left to the caller.
 */
package app.update;

import java.io.IOException;
import java.io.Writer;

public final class EventJsonWriter implements StringPredicate {
    public final JsonStreamReader encoder;
    public final Writer out;
    public final boolean[] fieldWritten;
    public final String[] lastType;
    public final ExportProgressState options;
    public final Writer[] contentWriters;

    public EventJsonWriter(JsonStreamReader encoder, Writer out, boolean[] fieldWritten, String[] lastType, ExportProgressState options, Writer[] contentWriters) {
        this.encoder = encoder;
        this.out = out;
        this.fieldWritten = fieldWritten;
        this.lastType = lastType;
        this.options = options;
        this.contentWriters = contentWriters;
    }

    @Override
    public final boolean accept(String key) throws IOException {
        if ("type".equals(key)) {
            JsonStreamReader.writeFieldName(this.out, key, this.fieldWritten[0]);
            this.fieldWritten[0] = true;
            // The type value read here decides how every later key of the object is filtered.
            this.lastType[0] = this.encoder.readString(this.out, true);
            return true;
        } else {
            String t = this.lastType[0];
            if (t != null) {
                if (JsonStreamReader.isKnownField(t, key)) {
                    JsonStreamReader.writeFieldName(this.out, key, this.fieldWritten[0]);
                    this.fieldWritten[0] = true;
                    this.encoder.copyResultField(key, this.out, this.options);
                    return true;
                }
                return false;
            } else if (!JsonStreamReader.containsName(key, "content elapsed_secs queries results status pattern result ratio image_indexes") && !JsonStreamReader.containsName(key, "url title snippet site_name published_at signature source_page_url")) {
                return false;
            }

            // Fields seen before the type is known are buffered into a separate JSON object
            boolean bufferOpen = this.contentWriters[0] != null;
            if (!bufferOpen) {
                this.contentWriters[0] = this.encoder.tempStore.openWriter();
                // 123 is the '{' character, opening the buffered object.
                this.contentWriters[0].write(123);
            }

            // bufferOpen is true only after the first buffered field, so it serves as the previous-field
            // flag for that buffer, just as fieldWritten[0] does for out.
            JsonStreamReader.writeFieldName(this.contentWriters[0], key, bufferOpen);
            this.encoder.copyValue(this.contentWriters[0]);
            return true;
        }
    }
}
