/*
 * Handles the keys of one nested JSON object while it is streamed. An integer code goes into a
 * shared one-element array, and an object-valued data field is parsed by a BizDataFieldFilter that
 * writes through the data writer and sink. Other keys go to the reader with the second writer and
 * sink. The one-element arrays carry the code and a found flag back to whoever built this handler.
 */
package app.update;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Handles fields inside the data object.
 */
public final class BizCodeHandler implements StringPredicate {
    public final int[] codeOut;

    public final JsonStreamReader reader;
    public final boolean[] dataFound;
    public final BufferedWriter dataWriter;
    public final ExportProgressState dataSink;
    public final BufferedWriter bizWriter;
    public final ExportProgressState bizSink;

    public BizCodeHandler(int[] codeOut, JsonStreamReader reader, boolean[] dataFound,
                          BufferedWriter dataWriter, ExportProgressState dataSink,
                          BufferedWriter bizWriter, ExportProgressState bizSink) {
        this.codeOut = codeOut;
        this.reader = reader;
        this.dataFound = dataFound;
        this.dataWriter = dataWriter;
        this.dataSink = dataSink;
        this.bizWriter = bizWriter;
        this.bizSink = bizSink;
    }

    @Override
    public boolean accept(String key) throws IOException {
        if ("biz_code".equals(key)) {
            codeOut[0] = reader.readInt();
            return true;
        }
        // && short-circuits, so skipWhitespace is called only for the biz_data key; a biz_data
        // value that is not an object falls through to the last line.
        if ("biz_data".equals(key) && reader.skipWhitespace() == '{') {
            dataFound[0] = true;
            reader.parseObject(new BizDataFieldFilter(reader, dataWriter, dataSink));
            return true;
        }
        // Once the data object has been seen, later keys are no longer passed to reader.accept and
        // are reported as not handled.
        return !dataFound[0] && reader.accept(key, bizWriter, bizSink);
    }


}
